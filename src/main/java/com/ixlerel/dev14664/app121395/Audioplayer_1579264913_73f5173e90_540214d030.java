/*
 * Runs an audio player screen that shows a playlist in a RecyclerView and controls a bound
 * AudioService through start-service intents. The seek bar, time labels, title and play/pause
 * buttons mirror the service's state. The playlist is built from resource arrays, or, when those
 * arrays are expandable, it is loaded, expanded and saved by the PlaylistManager service, whose
 * local broadcasts reach PlaylistManagerReceiver. AudioServiceReceiver acts only while the service
 * holds the same list as the screen. Per-track context menus set ringtones behind write-settings
 * and storage permission prompts, share, download, or show track info through dialogs 2 and 3. The
 * binding and the receivers are acquired in onStart and released in onStop.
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

/**
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener. Taps and long-presses on PlaylistAdapter rows therefore arrive in
 * onTrackClicked and onCreateItemContextMenu with the row position.
 */
public class Audioplayer_1579264913_73f5173e90_540214d030 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemContextMenuListener, PlaylistAdapter.ItemClickListener {
    private static boolean sEnabled = true;

    /**
     * One checker is shared by every instance of this screen. isParentReachable passes it this
     * activity together with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Context-menu group ids. onCreateItemContextMenu adds each entry under one of these groups
     * and uses the row position as the item id, and onContextItemSelected switches on the group to
     * decide the action. The three set-sound groups also serve as permission request codes in
     * requestStoragePermission, so onRequestPermissionsResult can tell which sound type to set
     * once storage access is granted.
     */
    private static final int GROUP_SET_RINGTONE = 1;
    private static final int GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int GROUP_SET_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_PLAY_MANY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_SEEK_TO_START = 18;
    private static final int GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume a
     * stored ringtone action. Its value is distinct from every group id above, so the two result
     * paths stay apart.
     */
    private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS_PERMISSION = 50;

    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved under "StatusText", restored in onCreate, and
     * compared with the no_track string to decide whether a title may be replaced or blanked.
     */
    private String statusText;
    /**
     * Taken from the binder in audioServiceConnection and cleared in onDestroy. It stays null
     * until the first bind completes, which is why nearly every playback path checks it before
     * use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when cacheServiceConnection connects. The download, delete and cache-refresh paths call
     * audioCacheService directly when it is present and otherwise fall back to start-service
     * intents aimed at AudioCacheService.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation. onStop cancels it and drops the reference so it does not
     * run on for a screen that is no longer visible.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Content view of dialog 2. It is inflated in onCreateDialog, filled in onPrepareDialog, and
     * read in onSaveInstanceState to capture the scroll offset of its scroll view.
     */
    private View trackInfoView;
    /**
     * Track-info dialog state. showTrackInfo fills these fields, onPrepareDialog copies them into
     * trackInfoView, and they are saved to and restored from the instance bundle so the dialog can
     * be filled again after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3), parcelled under
     * "GettingTrackInfo" on save, and cleared when the info arrives, when the fetch fails to open,
     * or when the progress dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Background info fetch started by onPrepareDialog for dialog 3. It is cancelled when the
     * progress dialog is cancelled or the activity is destroyed.
     */
    PlaybackTask currentTask;
    /**
     * Volatile, so a value written by another thread is visible here. isNewTrackInfo compares a
     * live stream's uri against it, and it is saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays are expandable. In that case the playlist comes from
     * PlaylistManager and is saved in onStop; when false, onCreate builds it directly.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next onServiceConnected or refreshAdapter that has both a playlist and a
     * service starts track 0 and clears the flag. onCreate resets it to false.
     */
    private boolean needsPlaylistRefresh;
    /**
     * Set in onRetainCustomNonConfigurationInstance during a configuration change and cleared
     * again in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action found in onCreateOptionsMenu. It is null when needRefreshAction is false or
     * the menu has not been built yet. startRefreshAnimation and stopRefreshAnimation swap its
     * action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu existed. onCreateOptionsMenu replays
     * it once refreshMenuItem is found, and the value is saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it whenever the playlist
     * turns out to be expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible. Its OK button and its cancel listener clear it.
     * The value is saved so that onPrepareDialog refills the view after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows, which can differ from the service's list. hasActivePlaylist
     * compares the two with isSameAs before the UI mirrors any service state.
     */
    private Playlist playlist;
    private AudioCacheApi audioCacheApi;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the label resource has not been looked up yet. onCreate resolves it once, and the
     * share fallbacks use it to name the app.
     */
    int appLabelRes = -1;
    /**
     * Ringtone action and track index kept while a rationale dialog, the system permission prompt
     * or the write-settings page is open. -1 means nothing is pending. Both are reset to -1 when
     * the flow completes, is declined or is dismissed.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast. Each call replaces its text and shows it again, so rapid
     * shuffle or repeat taps reuse one toast instead of creating a new one each time.
     */
    private Toast toast = null;
    /**
     * Starting tint values that applyToolbarColors replaces with colours from the toolbar theme or
     * the palette swatch. The primary colour tints the main controls and labels; the secondary
     * colour tints the shuffle and repeat indicators in their off state.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound holds between onServiceConnected and a disconnect or unbind.
     * serviceBindRequested records that bindService was already called, so onStart does not bind
     * twice and onStop unbinds even when the connection never arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Switches for the per-track context-menu entries and the share actions. All start true.
     * shareEnabled governs the toolbar share item and shareActionEnabled the per-track entry, and
     * each switch is checked again when the item is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Flipped on every blinker tick so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, which is the main thread. Runnables
     * posted to it from info-fetch callbacks therefore run where views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate. It stays -1 if no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Track to start, taken from the "AutoPlayTrack" extra. Whichever of onServiceConnected or
     * refreshAdapter first has both a playlist and a service consumes it, then resets it to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Binding callbacks for AudioService. On connect they reconcile the screen's playlist with the
     * service's, refresh the controls, and handle any pending auto-play or refresh request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object is taken from the binder's serviceRef, so the activity calls
            // AudioService methods directly rather than through an interface.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            cancelProgressRefresh();
            // If the service is already paused on this same list, the blinking time label starts
            // at once instead of waiting for a STATE_CHANGED broadcast.
            if (audioService != null && hasActivePlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Three cases. If the service holds a non-empty list that isSameAs the screen's, the
            // screen adopts the service's instance and the adapter shows it, so both sides share
            // one object. If the service's list is empty or null, the screen's list is handed to
            // the service. A different non-empty service list is left untouched, and
            // hasActivePlaylist then stays false.
            if (playlist != null && audioService != null) {
                Playlist audioList = audioService.getPlaylist();
                if (audioList != null && audioList.size() != 0) {
                    if (playlist.isSameAs(audioList)) {
                        playlist = audioList;
                        audioService.startPosition = 0;
                        // updateCacheStatus returns a fixed false, so auto-start is switched off
                        // on this path.
                        audioService.setAutoStart(updateCacheStatus());
                        updateCacheStatus();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(updateCacheStatus());
                }
                updateCacheStatus();
                // An explicit auto-play index takes precedence over a pending refresh. Both flags
                // are cleared so that refreshAdapter does not start playback a second time.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    needsPlaylistRefresh = false;
                } else if (needsPlaylistRefresh) {
                    playTrack(0);
                    needsPlaylistRefresh = false;
                }
            }
            // Once the service is known, the indicator icons are synced with the shuffle and
            // repeat modes read through getShuffleMode and getRepeatMode.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }

    };

    /**
     * Cache service callbacks. On connect they select the shared cache file, merge this player's
     * own cache file into it, and refresh the cache status.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // Selecting the shared cache before merging determines which file the per-player
            // entries are merged into.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Audioplayer_1579264913_73f5173e90_540214d030_cache.dat");
            updateCacheStatus();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Drops the cache API handle along with the bound flag. The audioCacheService
            // reference itself is kept.
            audioCacheApi = null;
            updateCacheStatus();
        }
    };

    /**
     * Each tick alternates the current-time label's visibility. The blinker is started when the
     * service is paused and stopped by stopTimeBlink, which also forces the label back to visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The flag is flipped after it is applied. With its initial false value, the first
                // tick hides the label and the next one shows it again.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reschedules itself every second while the service reports playing. The loop ends by itself
     * once playback stops or the seek bar field has been cleared.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position. The bar still receives
                    // the raw value, while the label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Reposting through the seek bar ties the callback to that view. Because
                        // onStop nulls seekBar, the next tick after onStop takes the cancel path
                        // and does not reschedule.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                cancelProgressRefresh();
            }
        }
    };

    /**
     * Static entry point that takes the activity as an argument. It forwards fetched metadata to
     * showTrackInfo, which does its view work on the handler's thread.
     */
    static void showTrackInfoFor(Audioplayer_1579264913_73f5173e90_540214d030 activity, AudioItem item,
                            DownloadResult metadata) {
        activity.showTrackInfo(item, metadata);
    }

    /**
     * Drops the running info task reference without cancelling the task.
     */
    static void clearRunningTask(Audioplayer_1579264913_73f5173e90_540214d030 activity) {
        activity.currentTask = null;
    }

    static void resetTrackInfoScroll(Audioplayer_1579264913_73f5173e90_540214d030 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Forgets the item whose info was being fetched, so onSaveInstanceState stops saving it.
     */
    static void clearPendingItem(Audioplayer_1579264913_73f5173e90_540214d030 activity) {
        activity.pendingItem = null;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ParentChecker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.ixlerel.dev14664.app121395.R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.ixlerel.dev14664.app121395.R.string.Audioplayer_1579264913_73f5173e90_540214d030_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(com.ixlerel.dev14664.app121395.R.layout.audio_main);
    }

    /**
     * Wires the controls and the recycler, restores dialog and title state from the bundle, then
     * either builds the playlist from resource arrays or asks PlaylistManager to load it. The
     * service is not bound here; onStart binds it, and the list is reconciled with the service
     * when the connection arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.ixlerel.dev14664.app121395.R.string.Audioplayer_1579264913_73f5173e90_540214d030_activity_title);

        // The control bar is inflated from a ViewStub. setInflatedId(NO_ID) leaves the inflated
        // root with the id from its own layout instead of assigning it a new one.
        ViewStub stub = (ViewStub) findViewById(com.ixlerel.dev14664.app121395.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.ixlerel.dev14664.app121395.R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only when not already cached; setPlayPauseVisible follows the same
        // lazy pattern.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(
                    com.ixlerel.dev14664.app121395.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(
                    com.ixlerel.dev14664.app121395.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(
                com.ixlerel.dev14664.app121395.R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(
                com.ixlerel.dev14664.app121395.R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton) findViewById(
                com.ixlerel.dev14664.app121395.R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton) findViewById(
                com.ixlerel.dev14664.app121395.R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(
                com.ixlerel.dev14664.app121395.R.id.recycler);
        // The layout must contain the recycler, because this method and several later ones call it
        // without a null check.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelRes == -1) {
            appLabelRes = AppNameHelper.getAppLabelRes(this);
        }

        boolean showingTrackInfoRestored = false;
        boolean gettingTrackInfo = false;
        // Restores dialog and title state. gettingTrackInfo records whether an info fetch was in
        // progress when the activity went away; below, it switches off the one-day age limit when
        // the saved playlist is loaded.
        if (savedInstanceState != null) {
            showingTrackInfoRestored = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfoRestored;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // setTrackTitle stores statusText again and pushes it to the view, so the saved
                // title shows before the service reports anything.
                setTrackTitle(statusText);
            }
            // These flags are restored here, but playlistExpandable and needRefreshAction may be
            // recomputed below when PlaylistManager is idle.
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play. A non-negative index is played once a playlist and a service
            // are both ready.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        needsPlaylistRefresh = false;

        // While PlaylistManager is busy, its result arrives later as a broadcast, so nothing is
        // built or loaded here. If it is expanding, only the refresh spinner is restarted.
        if (!Audioplayer_1579264913_73f5173e90_540214d030_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    com.ixlerel.dev14664.app121395.R.array.Audioplayer_1579264913_73f5173e90_540214d030_track_types,
                    com.ixlerel.dev14664.app121395.R.array.Audioplayer_1579264913_73f5173e90_540214d030_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A fresh start accepts a saved playlist up to one day old, that is
                // DateUtils.DAY_IN_MILLIS, 86,400,000 ms. When restoring an open info dialog or an
                // info fetch, 0 is passed as the maximum age instead.
                boolean limitPlaylistAge = !showingTrackInfoRestored && !gettingTrackInfo;
                loadPlaylist(limitPlaylistAge ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four parallel resource
                // arrays under this asset folder, with shuffle and repeat taken from the stored
                // preferences.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audioplayer_1579264913_73f5173e90_540214d030/playlist_3";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        com.ixlerel.dev14664.app121395.R.array.Audioplayer_1579264913_73f5173e90_540214d030_track_files,
                        com.ixlerel.dev14664.app121395.R.array.Audioplayer_1579264913_73f5173e90_540214d030_track_titles,
                        com.ixlerel.dev14664.app121395.R.array.Audioplayer_1579264913_73f5173e90_540214d030_track_descriptions,
                        com.ixlerel.dev14664.app121395.R.array.Audioplayer_1579264913_73f5173e90_540214d030_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                // The list is shown right away. Reconciling it with the service waits for
                // onServiceConnected.
                refreshAdapter();
            }
        } else {
            // Only a fresh start recomputes expandability here; after recreation the restored
            // flags are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        com.ixlerel.dev14664.app121395.R.array.Audioplayer_1579264913_73f5173e90_540214d030_track_types,
                        com.ixlerel.dev14664.app121395.R.array.Audioplayer_1579264913_73f5173e90_540214d030_track_files);
            }
            if (Audioplayer_1579264913_73f5173e90_540214d030_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(
                com.ixlerel.dev14664.app121395.R.id.contentAdLayout);
        AdHelper.attachBanner(this, adLayout);
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 means no swatch colour yet, so the tints come from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Recomputes the primary and secondary tints and applies them to every control it can find. An
     * argument of -1 takes primary from the toolbar theme, leaving it unchanged when the theme
     * attribute is 0; any other value is used as is. Secondary equals primary unless a toolbar
     * theme exists, in which case it is derived from that theme and primary.
     */
    private void applyToolbarColors(int accentColor) {
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this,
                        toolbarTheme));
            }
        } else {
            primaryColor = accentColor;
        }
        // Secondary starts equal to primary so it has a value even without a toolbar theme.
        this.secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this,
                    toolbarTheme), primaryColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int highlightColor, int accentColor) {
        if (highlightColor != -1) {
            toolbarColor = highlightColor;
            LinearLayout controlsContainer = (LinearLayout) findViewById(
                    com.ixlerel.dev14664.app121395.R.id.music_controls);
            if (controlsContainer != null) {
                controlsContainer.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    private static String getAudioEventName() {
        // Builds the lowercase event name "audio_event" from the type name.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The bind intent carries the START action and player type 0. BIND_AUTO_CREATE creates
            // the service if it is not already running.
            Intent audioServiceIntent = new Intent("com.ixlerel.dev14664.app121395.audio.action.START", null, this,
                    AudioService.class);
            audioServiceIntent.putExtra("com.ixlerel.dev14664.app121395.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev14664.app121395.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev14664.app121395.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev14664.app121395.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev14664.app121395.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev14664.app121395.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.ixlerel.dev14664.app121395.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.ixlerel.dev14664.app121395.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.ixlerel.dev14664.app121395.Audioplayer_1579264913_73f5173e90_540214d030.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.ixlerel.dev14664.app121395.Audioplayer_1579264913_73f5173e90_540214d030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.ixlerel.dev14664.app121395.Audioplayer_1579264913_73f5173e90_540214d030.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.ixlerel.dev14664.app121395.Audioplayer_1579264913_73f5173e90_540214d030.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.ixlerel.dev14664.app121395.Audioplayer_1579264913_73f5173e90_540214d030.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refreshAds();
            PlaylistStatus status = Audioplayer_1579264913_73f5173e90_540214d030_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.attachBanner(this, (LinearLayout) findViewById(com.ixlerel.dev14664.app121395.R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audioplayer_1579264913_73f5173e90_540214d030_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        // Unbinds even when a bind was only requested, which covers the bindService calls made in
        // onStart and in playTrack.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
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
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a restart caused by a configuration change; onPause clears the flag again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.ixlerel.dev14664.app121395.R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts PlaylistManager's EXPAND action. A template playlist with folder, modes and owner
     * goes through setCurrentPlaylist, while the resource array ids and the JSON file name travel
     * as extras, and the manager is asked to save after expanding. PlaylistManagerReceiver handles
     * the resulting broadcasts.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.ixlerel.dev14664.app121395.Audioplayer_1579264913_73f5173e90_540214d030.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audioplayer_1579264913_73f5173e90_540214d030_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audioplayer_1579264913_73f5173e90_540214d030/playlist_3";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The template is placed in the manager's static slot before startService, so it is
        // already there when the request is handled.
        Audioplayer_1579264913_73f5173e90_540214d030_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.ixlerel.dev14664.app121395.PlaylistManager.extra.FILES_RES_ID",
                com.ixlerel.dev14664.app121395.R.array.Audioplayer_1579264913_73f5173e90_540214d030_track_files);
        expandIntent.putExtra("com.ixlerel.dev14664.app121395.PlaylistManager.extra.TITLES_RES_ID",
                com.ixlerel.dev14664.app121395.R.array.Audioplayer_1579264913_73f5173e90_540214d030_track_titles);
        expandIntent.putExtra("com.ixlerel.dev14664.app121395.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.ixlerel.dev14664.app121395.R.array.Audioplayer_1579264913_73f5173e90_540214d030_track_descriptions);
        expandIntent.putExtra("com.ixlerel.dev14664.app121395.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.ixlerel.dev14664.app121395.R.array.Audioplayer_1579264913_73f5173e90_540214d030_track_types);
        expandIntent.putExtra("com.ixlerel.dev14664.app121395.PlaylistManager.extra.FILENAME", "Audioplayer_1579264913_73f5173e90_540214d030_playlist.json");
        expandIntent.putExtra("com.ixlerel.dev14664.app121395.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner stops on PLAYLIST_EXPANDED, on an ERROR broadcast with status
        // ERROR_EXPANDING, or in onStop.
        startRefreshAnimation();
    }

    /**
     * Pushes the current playlist into the adapter, creating the adapter the first time, and
     * restores the scroll position. With a bound service it then consumes a pending auto-play
     * index or refresh request.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    com.ixlerel.dev14664.app121395.R.layout.audio_list_row_audioplayer_1579264913_73f5173e90_540214d030));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            boolean sameList;
            if (autoPlayTrackIndex >= 0) {
                sameList = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only when the service is idle, meaning stopped, or paused on a
                // different list. Example: the service is paused on this same list, so nothing
                // plays, yet the auto-play index is still consumed.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (!needsPlaylistRefresh) {
                return;
            } else {
                sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }

            needsPlaylistRefresh = false;
        }
    }

    @Override
    public final void onTrackClicked(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    private void playTrack(int position) {
        // Moves the playlist's current index, then asks the service to play that index through a
        // start-service intent. If the adapter has no item at that position, nothing is sent to
        // the service, although the index change remains.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            // Starting the service explicitly, besides binding to it, keeps it running after the
            // activity unbinds in onStop.
            Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioServiceIntent.putExtra("com.ixlerel.dev14664.app121395.extra.TRACK_INDEX", position);
            startService(audioServiceIntent);
            // Clearing the cached title view makes updatePlayerUi replace the title with the
            // service's now-playing text.
            trackTitleView = null;
            // If the connection has been lost, the method rebinds with the play intent and
            // returns, leaving the UI refresh to onServiceConnected.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file holds the shuffle and repeat choices. The list position lives
        // in this activity's own getPreferences file.
        return getSharedPreferences("com.ixlerel.dev14664.app121395.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the playlist, the icon and the stored preferences in
     * that order, then shows the optional toast. A null or empty message means no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so the new value is stored before the next read.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Switching to SHUFFLE reshuffles the screen's list. The service's list is reshuffled only
     * when its order does not already match, so a list object shared by both sides is shuffled
     * just once. Switching to SEQUENTIAL only changes the mode flag; the current order is not
     * restored here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioList = audioService != null ? audioService.getPlaylist() : null;
        if (audioList != null) {
            audioList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // With no screen playlist, the service's list is shuffled unconditionally.
                if (playlist != null ? !audioList.hasSameOrderAs(playlist) : true) {
                    audioList.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The stored preference wins. The fallbacks to playlist, service and OFF apply only when no
     * preference object is available, because readRepeatPref turns a missing key into OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readRepeatPref();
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

    /**
     * Same order as getRepeatMode: preference first, then playlist, service, and finally
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readShuffleMode();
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

    private Playlist.RepeatMode readRepeatPref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // A missing key becomes OFF. Enum valueOf throws IllegalArgumentException if the
            // stored name is not a RepeatMode constant.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode readShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // A missing key becomes SEQUENTIAL; an unknown stored name makes valueOf throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return shuffleMode;
    }

    private void restoreListPosition() {
        // Scrolls to the row saved by saveListState, or to row 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        // Stores the first fully visible row. NO_POSITION, returned when no row is fully visible
        // (for example a single row taller than the screen), is saved as 0. The playlist's
        // playback state and current index are stored with it.
        int listIndex;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.ixlerel.dev14664.app121395.R.menu.audio_list_options_menu, menu);
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(com.ixlerel.dev14664.app121395.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.ixlerel.dev14664.app121395.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.ixlerel.dev14664.app121395.R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.ixlerel.dev14664.app121395.R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.ixlerel.dev14664.app121395.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(com.ixlerel.dev14664.app121395.R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? com.ixlerel.dev14664.app121395.R.id.shuffle_mode_off
                        : com.ixlerel.dev14664.app121395.R.id.shuffle_mode_on;
                MenuItem mode = submenu.findItem(itemId);
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(com.ixlerel.dev14664.app121395.R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu submenu = repeatItem.getSubMenu();
            if (submenu != null) {
                int itemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = com.ixlerel.dev14664.app121395.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = com.ixlerel.dev14664.app121395.R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = com.ixlerel.dev14664.app121395.R.id.repeat_mode_off;
                        break;
                }
                MenuItem mode = submenu.findItem(itemId);
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case com.ixlerel.dev14664.app121395.R.id.goto_current_track: {
                Toast.makeText(this, com.ixlerel.dev14664.app121395.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case com.ixlerel.dev14664.app121395.R.id.refresh: {
                // The scroll position is saved first, so the re-expanded list can restore it.
                saveListState();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case com.ixlerel.dev14664.app121395.R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case com.ixlerel.dev14664.app121395.R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case com.ixlerel.dev14664.app121395.R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case com.ixlerel.dev14664.app121395.R.id.share: {
                // The share text comes from the service's now-playing title plus a shareable link
                // when a track is loaded, otherwise from the playlist's current item, and
                // otherwise from a listening_to line with the app name. Example: now-playing
                // "Song" with a shareable link gives the formatted listening_to text for "Song", a
                // space, then the item uri.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareableLink()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getListeningText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(com.ixlerel.dev14664.app121395.R.string.listening_to,
                            AppNameHelper.getAppName(this, appLabelRes));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case com.ixlerel.dev14664.app121395.R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case com.ixlerel.dev14664.app121395.R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case com.ixlerel.dev14664.app121395.R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    private boolean hasActivePlaylist() {
        // True only when bound to a service whose list isSameAs the screen's. The seek bar,
        // play/pause state, prev and next, and the whole AudioServiceReceiver depend on this
        // check.
        if (audioService == null) {
            return false;
        }
        return playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Info
            menu.add(GROUP_INFO, position, Menu.NONE, com.ixlerel.dev14664.app121395.R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(com.ixlerel.dev14664.app121395.R.string.audio_context_menu_title);
        }
        if (ringtoneEnabled) {
            // The ringtone entry is hidden when the device reports no phone type. A missing
            // TelephonyManager counts as having phone service.
            if (hasPhoneService()) {
                menu.add(GROUP_SET_RINGTONE, position, Menu.NONE, com.ixlerel.dev14664.app121395.R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationEnabled) {
            menu.add(GROUP_SET_NOTIFICATION_SOUND, position, Menu.NONE, com.ixlerel.dev14664.app121395.R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(GROUP_SET_ALARM_SOUND, position, Menu.NONE, com.ixlerel.dev14664.app121395.R.string.audio_context_menu_alarm_sound);
        }
        if (shareActionEnabled) {
            menu.add(GROUP_SHARE, position, Menu.NONE, com.ixlerel.dev14664.app121395.R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case GROUP_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        // Dialog 3 is the progress dialog; its onPrepareDialog starts the info
                        // fetch for pendingItem.
                        showDialog(3);
                    }
                }
                break;

            case GROUP_SET_RINGTONE: {
                if (ringtoneEnabled) {
                    // Write-settings access is checked first. If it is granted, the
                    // storage-permission step follows; otherwise the user is sent to the system
                    // settings page, and onActivityResult resumes the flow with the same group and
                    // position.
                    if (canWriteSettings()) {
                        requestStoragePermission(GROUP_SET_RINGTONE, position);
                    } else {
                        requestWriteSettings(GROUP_SET_RINGTONE, position);
                    }
                }
                break;
            }

            case GROUP_SET_NOTIFICATION_SOUND: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(GROUP_SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettings(GROUP_SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            }

            case GROUP_SET_ALARM_SOUND: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(GROUP_SET_ALARM_SOUND, position);
                    } else {
                        requestWriteSettings(GROUP_SET_ALARM_SOUND, position);
                    }
                }
                break;
            }

            case GROUP_SHARE: {
                if (shareActionEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(position);
                        if (shareItem != null) {
                            String shareText = getListeningText(shareItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppNameHelper.getAppName(this, appLabelRes));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            case GROUP_DOWNLOAD_AND_PLAY: {
                // Only remote, non-live items qualify. A PLAY intent for the service, with the
                // playlist id, the manager prefix and a pending load intent for the playlist file,
                // is wrapped in a PendingIntent and handed to the cache, so playback can start
                // after the download. Each PendingIntent gets a fresh id from IdGenerator, so
                // earlier ones are not matched or replaced.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive()) {
                        int requestCode = IdGenerator.nextId();
                        Playlist currentList = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.ixlerel.dev14664.app121395.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev14664.app121395.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.ixlerel.dev14664.app121395.extra.PLAYER_TYPE", 0);
                        if (currentList != null) {
                            playIntent.putExtra("com.ixlerel.dev14664.app121395.extra.PLAYLIST_ID", currentList.id);
                        }
                        playIntent.putExtra("com.ixlerel.dev14664.app121395.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1579264913_73f5173e90_540214d030_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixlerel.dev14664.app121395.extra.TITLE", title);
                        }
                        Intent loadIntent = Audioplayer_1579264913_73f5173e90_540214d030_PlaylistManager.createLoadIntent(this,
                                "Audioplayer_1579264913_73f5173e90_540214d030_playlist.json");
                        playIntent.putExtra("com.ixlerel.dev14664.app121395.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent startAfterDownload = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (startAfterDownload != null) {
                            // With the cache service bound the call is direct; otherwise the same
                            // request goes through a DOWNLOAD start intent carrying the uri,
                            // autoplay true and the PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, startAfterDownload);
                            } else {
                                Intent downloadServiceIntent = new Intent("com.ixlerel.dev14664.app121395.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadServiceIntent.putExtra("com.ixlerel.dev14664.app121395.extra.FROM_URI", audioItem.uri);
                                downloadServiceIntent.putExtra("com.ixlerel.dev14664.app121395.extra.AUTOPLAY", true);
                                downloadServiceIntent.putExtra("com.ixlerel.dev14664.app121395.extra.AUTOPLAY_INTENT",
                                        startAfterDownload);
                                startService(downloadServiceIntent);
                            }
                            getAudioEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case GROUP_DOWNLOAD: {
                // Same remote, non-live check as download-and-play, but with autoplay false and no
                // follow-up intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.ixlerel.dev14664.app121395.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlerel.dev14664.app121395.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ixlerel.dev14664.app121395.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }

            case GROUP_CANCEL_DOWNLOAD: {
                // Requires the bound cache service; cancelling has no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case GROUP_PLAY: {
                playTrack(position);
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case GROUP_PLAY_MANY: {
                playTrack(position);
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case GROUP_PAUSE: {
                // Acts only when the row is the service's current track on the same list; any
                // other row is ignored.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case GROUP_STOP: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }

            case GROUP_SEEK_TO_START: {
                // On the service's current track it rewinds the service to 0. Whenever the cache
                // service is bound, the cached size for the row's uri is also set to 0, and the
                // rows are redrawn only if one of these changes happened.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setSize(playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case GROUP_DELETE_DOWNLOAD: {
                // Deletes the cached file directly when the cache service is bound, otherwise
                // through a DELETE start intent carrying the uri.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.ixlerel.dev14664.app121395.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlerel.dev14664.app121395.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Stores the pending action first. If WRITE_EXTERNAL_STORAGE is already granted, the sound is
     * set at once; if the system asks for a rationale, a dialog precedes the request; otherwise
     * the request goes straight to the system. The request code is the ringtone group, which
     * onRequestPermissionsResult maps back to a sound type.
     */
    private void requestStoragePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                    }
                                    break;

                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Uses pendingRequestCode as stored before the dialog
                                        // opened, which matches requestCode unless another flow
                                        // replaced it in the meantime.
                                        ActivityCompat.requestPermissions(Audioplayer_1579264913_73f5173e90_540214d030.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                    }
                                    break;

                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already held: the sound is set now and both pending fields are cleared.
            switch (requestCode) {
                case GROUP_SET_RINGTONE: {
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case GROUP_SET_NOTIFICATION_SOUND: {
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case GROUP_SET_ALARM_SOUND: {
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant; dismissing
     * with back goes to cancelListener.
     */
    private void showPermissionDialog(String requestedPermissionMessage,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(requestedPermissionMessage)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case GROUP_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case GROUP_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case GROUP_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Always explains before leaving the app. OK opens the system write-settings page for this
     * package with a result code, and the answer returns in onActivityResult.
     */
    private void requestWriteSettings(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                            break;

                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.ixlerel.dev14664.app121395"));
                                startActivityForResult(settingsIntent, REQUEST_CODE_MANAGE_WRITE_SETTINGS_PERMISSION);
                            }
                            break;

                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Below Android M (API 23) writing system settings needs no runtime grant, so the result is
     * true; from M on it reflects Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Clears the fetch state at once, then on the handler's thread removes the progress dialog,
     * builds the title and stream-statistics text, and shows dialog 2 scrolled to the top. Null or
     * empty metadata gives only the item title and an empty statistics block, which
     * onPrepareDialog hides.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult metadata) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    if (metadata != null && metadata != DownloadResult.empty()) {
                        String sep = System.getProperty("line.separator");
                        if (metadata.getDescription().length() > 0) {
                            // Example: title "A" with metadata description "B" gives "A", two line
                            // separators, then "B".
                            trackInfoTitle = item.title + sep + sep + metadata.getDescription();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // An online value of 0 picks the offline label; any other value picks the
                        // online one.
                        trackInfoShoutcast = getString(metadata.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)
                                + sep
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners)
                                + sep
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + sep
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + sep
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared, so onPrepareDialog hides those sections
                    // for every track shown through this method.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    private boolean isNewTrackInfo(String itemUri) {
        // True for a non-null uri that differs from lastBadHtml; a null uri gives false.
        return itemUri != null && !itemUri.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(com.ixlerel.dev14664.app121395.R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(com.ixlerel.dev14664.app121395.R.string.track_info_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;

            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no running task, only the dialog's own dismissal happens, and the
                        // managed dialog is kept for reuse.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(com.ixlerel.dev14664.app121395.R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(com.ixlerel.dev14664.app121395.R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(com.ixlerel.dev14664.app121395.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(com.ixlerel.dev14664.app121395.R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(com.ixlerel.dev14664.app121395.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View albumHeading = trackInfoView.findViewById(com.ixlerel.dev14664.app121395.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(com.ixlerel.dev14664.app121395.R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(com.ixlerel.dev14664.app121395.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View yearHeading = trackInfoView.findViewById(com.ixlerel.dev14664.app121395.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(com.ixlerel.dev14664.app121395.R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(com.ixlerel.dev14664.app121395.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View shoutcastHeading = trackInfoView.findViewById(com.ixlerel.dev14664.app121395.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(com.ixlerel.dev14664.app121395.R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(com.ixlerel.dev14664.app121395.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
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
                View descriptionHeading = trackInfoView.findViewById(com.ixlerel.dev14664.app121395.R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(com.ixlerel.dev14664.app121395.R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(com.ixlerel.dev14664.app121395.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll is restored in a posted runnable, so it runs after the
                        // view is laid out. It happens only when a description is present.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.ixlerel.dev14664.app121395.R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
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
        } else if (id == 3) {
            AudioItem item = this.pendingItem;
            if (item != null) {
                // A live stream is fetched only when its uri differs from lastBadHtml; an equal
                // uri goes straight to showTrackInfo with an empty result.
                if (item.type.isLive()) {
                    if (isNewTrackInfo(item.uri)) {
                        this.pendingItem = item;
                        Audioplayer_1579264913_73f5173e90_540214d030_StreamInfoCallback listener =
                                new Audioplayer_1579264913_73f5173e90_540214d030_StreamInfoCallback(this, item);
                        Downloader task = new Downloader(listener);
                        currentTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }
                this.pendingItem = item;
                Audioplayer_1579264913_73f5173e90_540214d030_TrackInfoListener listener =
                        new Audioplayer_1579264913_73f5173e90_540214d030_TrackInfoListener(this, item);
                // Assets are opened at the playlist folder joined to the uri. Without a playlist
                // the default folder is used, and a null or empty folder leaves the uri as is.
                // Example: folder "f/playlist_3" and uri "a.mp3" open "f/playlist_3/a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    currentTask = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : "Audioplayer_1579264913_73f5173e90_540214d030/playlist_3";
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Audioplayer_1579264913_73f5173e90_540214d030_ShowTrackInfoWithoutTags(this, item));
                        }
                        return;
                    }
                }
                StreamMetadataTask task = new StreamMetadataTask(listener);
                currentTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, for example after recreation without one, the
            // ShowTrackInfoError runnable is posted.
            if (handler != null) {
                handler.post(new Audioplayer_1579264913_73f5173e90_540214d030_ShowTrackInfoError(this));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_MANAGE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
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

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as phone service; only PHONE_TYPE_NONE gives false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index with an item, not a
     * live stream, and phone service when the type is a ringtone. The first failing check shows
     * its toast and stops; otherwise SetRingtoneService receives the item, the folder and the
     * type.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev14664.app121395.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.ixlerel.dev14664.app121395.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlerel.dev14664.app121395.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                // Throws for any type other than the three RingtoneManager constants used in this
                // class.
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Appends a parenthesised, comma-joined list of the non-empty artist, album and year to the
     * title, adds the uri for shareable links, and formats the result with listening_to. Example:
     * title "T", artist "A", album "B" gives "T (A, B)". Without a title the uri is used, and a
     * null item gives empty text.
     */
    private String getListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                text = item.isShareableLink() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the screen's list to the service and plays its current index, or
                    // 0 without a list, so pressing play replaces whatever list the service held
                    // before.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    audioServiceIntent.putExtra("com.ixlerel.dev14664.app121395.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    audioServiceIntent.putExtra("com.ixlerel.dev14664.app121395.extra.PLAYER_TYPE", 0);
                    startService(audioServiceIntent);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent audioServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(audioServiceIntent);
                }
            } else if (id == com.ixlerel.dev14664.app121395.R.id.stop) {
                if (audioService != null) {
                    Intent audioServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioServiceIntent);
                }
            } else if (id == com.ixlerel.dev14664.app121395.R.id.prev) {
                if (hasActivePlaylist()) {
                    Intent audioServiceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(audioServiceIntent);
                } else if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.ixlerel.dev14664.app121395.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.ixlerel.dev14664.app121395.R.id.next) {
                if (hasActivePlaylist()) {
                    Intent audioServiceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(audioServiceIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, com.ixlerel.dev14664.app121395.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == com.ixlerel.dev14664.app121395.R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(com.ixlerel.dev14664.app121395.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(com.ixlerel.dev14664.app121395.R.string.audio_shuffle_is_off));
                }
            } else if (id == com.ixlerel.dev14664.app121395.R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
                // for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.ixlerel.dev14664.app121395.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.ixlerel.dev14664.app121395.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.ixlerel.dev14664.app121395.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * If the menu item does not exist yet, the request is remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, com.ixlerel.dev14664.app121395.R.layout.refresh_progress);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressPending = false;
    }

    /**
     * Looks up the seek bar again. When the service holds this list, duration, position, title and
     * play state are copied into the controls and the one-second progress loop starts if playing.
     * Otherwise every control is reset to 0:00 and the no_track title, the blinking stops, and the
     * rows are redrawn.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(com.ixlerel.dev14664.app121395.R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && hasActivePlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no title view is cached or the current text
                    // is null or the placeholder, so an error message shown earlier is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(com.ixlerel.dev14664.app121395.R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on every call. User drags seek the service only
                // while the list is active, but they update the time label either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (hasActivePlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                setPlayPauseVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(com.ixlerel.dev14664.app121395.R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks PlaylistManager to load the saved JSON file, passing maxAgeMillis as the maximum
        // age. PlaylistManagerReceiver handles the outcome and starts an expand when the list is
        // not loaded.
        Intent loadIntent = new Intent("com.ixlerel.dev14664.app121395.Audioplayer_1579264913_73f5173e90_540214d030.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1579264913_73f5173e90_540214d030_PlaylistManager.class);
        loadIntent.putExtra("com.ixlerel.dev14664.app121395.PlaylistManager.extra.FILENAME", "Audioplayer_1579264913_73f5173e90_540214d030_playlist.json");
        loadIntent.putExtra("com.ixlerel.dev14664.app121395.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylist() {
        // Puts the current list in the manager's static slot, then starts SAVE with the same file
        // name that loadPlaylist and expandPlaylist use.
        Intent saveIntent = new Intent("com.ixlerel.dev14664.app121395.Audioplayer_1579264913_73f5173e90_540214d030.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1579264913_73f5173e90_540214d030_PlaylistManager.class);
        saveIntent.putExtra("com.ixlerel.dev14664.app121395.PlaylistManager.extra.FILENAME", "Audioplayer_1579264913_73f5173e90_540214d030_playlist.json");
        Audioplayer_1579264913_73f5173e90_540214d030_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void setPlayPauseVisible(boolean isPlaying) {
        // Shows pause only when playing and the service holds this list; otherwise shows play. One
        // of the two buttons is visible and the other gone.
        boolean playing = isPlaying && hasActivePlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(
                    com.ixlerel.dev14664.app121395.R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(
                    com.ixlerel.dev14664.app121395.R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE only re-tints with primary and does not reset the image. SEQUENTIAL restores the
        // standard shuffle icon in the secondary colour.
        ImageButton indicatorShuffle = (ImageButton) findViewById(
                com.ixlerel.dev14664.app121395.R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    indicatorShuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                default: {
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(
                            com.ixlerel.dev14664.app121395.R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // Repeat-one gets its own icon, while all and off share the repeat icon and differ only in
        // tint. In ALL_TRACKS, the primary SRC_IN filter set last is the one in effect.
        ImageView indicatorRepeat = (ImageView) findViewById(
                com.ixlerel.dev14664.app121395.R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(
                            com.ixlerel.dev14664.app121395.R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttributeColor(this, com.ixlerel.dev14664.app121395.R.attr.colorPrimary));
                    indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(
                            com.ixlerel.dev14664.app121395.R.drawable.ic_repeat_one_black_24dp));
                    indicatorRepeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                default: {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(
                            com.ixlerel.dev14664.app121395.R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored; otherwise the shared toast gets the new text and is
        // shown again.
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

    private void setTotalTimeText(String text) {
        // Lazily caches the total-time label; if it cannot be found, the text is dropped.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(
                    com.ixlerel.dev14664.app121395.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        // Lazily caches the current-time label, which stopTimeBlink and the blinker also need.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(
                    com.ixlerel.dev14664.app121395.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is recorded even when the view is missing, so the title is still saved with
        // the instance state.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(
                    com.ixlerel.dev14664.app121395.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void stopTimeBlink() {
        // Does nothing until setCurrentTimeText has looked up currentTimeView.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    static boolean isCachedFileAvailable(Audioplayer_1579264913_73f5173e90_540214d030 activity, String path) {
        // True only with a bound cache service, a non-empty path, and an existing file at the path
        // the cache resolves.
        return activity.audioCacheService != null && path != null && path.length() > 0
                && new File(activity.audioCacheService.getPath(path)).exists();
    }

    /**
     * Reconciles a freshly loaded list with the service. If the service's list is not equal to the
     * screen's but isSameAs the loaded one, the loaded list's current index moves to the service's
     * current item, found by item and then by uri. A service list for another playlist leaves
     * everything untouched. Otherwise the loaded list takes the service's state and becomes the
     * service's list.
     */
    private void mergeServiceState(Playlist loadedList) {
        if (audioService != null && loadedList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSameAs(loadedList)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    // The service's own index is trusted only when its item there is the same as
                    // the service's current item; otherwise the item is searched for in the loaded
                    // list.
                    if (index == -1 || !AudioItem.isSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedList.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded list's current index as it
                    // was.
                    if (loadedList.isValidIndex(index)) {
                        loadedList.setCurrentIndex(index);
                    }
                }
                loadedList.playbackState = audioService.getState();
            }
            // A null service list also ends here, so the service takes the loaded list directly.
            audioService.setPlaylist(loadedList);
            audioService.startPosition = 0;
        }
    }

    // Hooks that only return a fixed value.
    static boolean prepareProgressRefresh() {
        return true;
    }

    static boolean cancelProgressRefresh() {
        return false;
    }

    static boolean prepareTitleRefresh() {
        return true;
    }

    static boolean updateCacheStatus() {
        return false;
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlerel.dev14664.app121395.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev14664.app121395.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * LOADED and EXPANDED both adopt the manager's list with the current repeat and shuffle modes,
     * merge the service state, and refresh the adapter and icons. LOADED also saves the list and
     * refreshes the player UI, while EXPANDED stops the spinner. NOT_LOADED falls back to
     * expanding.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev14664.app121395.Audioplayer_1579264913_73f5173e90_540214d030.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced: true when the service has no list or
                // holds the old one, in which case the service is switched to the new list below.
                boolean sameAsService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audioplayer_1579264913_73f5173e90_540214d030_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServiceState(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the merged list back through the manager's SAVE action.
                    savePlaylist();
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    prepareProgressRefresh();
                    updatePlayerUi();
                    cancelProgressRefresh();
                    // Mirrors onServiceConnected: a paused service on this list starts the
                    // blinking time label.
                    if (audioService != null
                            && hasActivePlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                    updateCacheStatus();
                }
                return;
            }
            if ("com.ixlerel.dev14664.app121395.Audioplayer_1579264913_73f5173e90_540214d030.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.ixlerel.dev14664.app121395.Audioplayer_1579264913_73f5173e90_540214d030.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameAsService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audioplayer_1579264913_73f5173e90_540214d030_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServiceState(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (sameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateCacheStatus();
                }
                // The spinner stops even when the manager returned no list.
                stopRefreshAnimation();
                return;
            }
            // Only ERROR broadcasts read a status; ERROR_EXPANDING stops the spinner and the other
            // statuses change nothing. valueOf throws if the status name is not a PlaylistStatus
            // constant.
            if (!"com.ixlerel.dev14664.app121395.Audioplayer_1579264913_73f5173e90_540214d030.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlerel.dev14664.app121395.Audioplayer_1579264913_73f5173e90_540214d030.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.ixlerel.dev14664.app121395.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Calls the updateCacheStatus hook for any broadcast it receives.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            updateCacheStatus();
        }

    }

    /**
     * Ignores every broadcast while the service holds a different list. STATE_CHANGED drives the
     * buttons, seek bar, blink and title and then redraws the rows; POSITION_CHANGED moves the
     * seek bar; NOW_PLAYING_TEXT_CHANGED updates the title; ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!hasActivePlaylist()) {
                return;
            }

            if ("com.ixlerel.dev14664.app121395.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.ixlerel.dev14664.app121395.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev14664.app121395.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws on a null or unrecognised state name, so the STATE extra
                // must be present.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and resets the bar and label
                        // before audio starts.
                        setPlayPauseVisible(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(com.ixlerel.dev14664.app121395.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        setPlayPauseVisible(false);
                        stopTimeBlink();
                        // Stopped blanks a real title but leaves the no_track placeholder in
                        // place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing re-reads everything through updatePlayerUi, which also restarts the
                    // one-second progress loop.
                    case Playing:
                        prepareProgressRefresh();
                        updatePlayerUi();
                        setPlayPauseVisible(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        setPlayPauseVisible(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.ixlerel.dev14664.app121395.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing seek bar, for example after onStop cleared it, skips the update.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev14664.app121395.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                cancelProgressRefresh();
                return;
            }
            if ("com.ixlerel.dev14664.app121395.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                prepareTitleRefresh();
                String trackTitle = intent.getStringExtra("com.ixlerel.dev14664.app121395.extra.NOW_PLAYING_TEXT");
                if (trackTitle == null || trackTitle.length() == 0) {
                    // Empty text becomes the placeholder. While the service is stopped and a real
                    // title is shown, the title is blanked instead of showing the new text.
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
                return;
            }
            // TRACK_CHANGED makes this condition false, so only ERROR reaches the block.
            if (!"com.ixlerel.dev14664.app121395.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev14664.app121395.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlerel.dev14664.app121395.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    /**
     * Background pass over the playlist that reconciles each item's cache entry with the files on
     * disk and with the service's playback, then redraws the rows if anything changed. The
     * activity field must be set before execute, because doInBackground dereferences it.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audioplayer_1579264913_73f5173e90_540214d030 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Cancelled tasks leave the views alone; onStop cancels any running task.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentList = activity.playlist;
            boolean changed = false;
            if (currentList != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // activePlaylist decides whether the current item comes from the service;
                    // otherwise items are compared with AudioItem.empty().
                    boolean activePlaylist = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());
                    AudioItem audioItem =
                            activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            boolean itemMatches = item.matches(audioItem);
                            if (activity.audioCacheService.hasEntry(fileName)) {
                                CacheItem audioCacheItem = activity.audioCacheService.getItem(fileName);
                                // A downloaded flag whose file is gone, or with the cache
                                // disabled, is cleared. A DOWNLOADED state without the flag is
                                // confirmed when the file exists and reset to NONE when it does
                                // not; both count as changes.
                                if (audioCacheItem.downloaded) {
                                    boolean fileExists = cacheEnabled &&
                                            isCachedFileAvailable(activity, audioCacheItem.filePath);
                                    if (!fileExists) {
                                        activity.audioCacheService.setDownloaded(fileName, false);
                                        changed = true;
                                    }
                                } else if (audioCacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheEnabled &&
                                            isCachedFileAvailable(activity, audioCacheItem.filePath);
                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(fileName, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = audioCacheItem.state;
                                // With auto-download on, queued remote non-live items start
                                // downloading. Items still marked PLAYING or STREAMING that are
                                // not the service's current item become STOPPED.
                                if (autoDownloadEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLive()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!activePlaylist || !itemMatches)) {
                                    activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED. A
                            // stopped service leaves its status unchanged and does not count as a
                            // change.
                            if (activePlaylist && itemMatches) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are checked against the files,
                    // using the same rules as the branch above.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fileName = item.uri;
                            if (activity.audioCacheService.hasEntry(fileName)) {
                                CacheItem audioCacheItem = activity.audioCacheService.getItem(fileName);
                                if (audioCacheItem.downloaded) {
                                    boolean fileExists = cacheEnabled &&
                                            isCachedFileAvailable(activity, audioCacheItem.filePath);
                                    if (fileExists) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(fileName, false);
                                } else {
                                    if (audioCacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean fileExists = cacheEnabled &&
                                            isCachedFileAvailable(activity, audioCacheItem.filePath);
                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(fileName, true);
                                    } else {
                                        activity.audioCacheService.setStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // The Boolean result tells onPostExecute whether the rows need redrawing.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
