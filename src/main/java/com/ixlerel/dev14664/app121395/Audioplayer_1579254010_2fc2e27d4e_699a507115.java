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
 * The activity is its own click listener for the transport buttons and its own item click and
 * context-menu listener; refreshPlaylistView passes this instance to PlaylistAdapter in all three
 * roles.
 */
public class Audioplayer_1579254010_2fc2e27d4e_699a507115 extends
        AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemContextMenuListener,
        PlaylistAdapter.ItemClickListener {
    /**
     * Holds -1 until onCreate resolves it through AppNameHelper; the share actions use it to name
     * the app when there is no track text to share.
     */
    int appLabelRes = -1;
    private static boolean enabledFlag = true;
    /**
     * Shared by all instances because it is static; isParentReachable asks it whether the parent
     * named "material" can be reached from this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Ringtone kind waiting on a permission: 1 ringtone, 2 notification sound, 3 alarm, matching
     * the context-menu group ids, or -1 when nothing waits.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position that the pending ringtone request applies to, or -1; it is kept across the
     * system settings screen and permission dialogs and reset after each outcome.
     */
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Fallback colour used until applyToolbarColors replaces it with the toolbar theme's primary
     * colour or a palette swatch.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Colour of the shuffle and repeat indicators when their mode is off; derived from accentColor
     * in applyToolbarColors.
     */
    private int inactiveColor = 0xdfffffff;
    private int toolbarSwatch;
    /**
     * Last text handed to setTrackTitle; saved in instance state and compared against the no_track
     * string to decide whether a new title from the service may overwrite it.
     */
    private String statusText;
    /**
     * When true, the next moment both a playlist and a bound service exist (refreshPlaylistView or
     * onServiceConnected) starts the first track; onCreate resets it to false.
     */
    private boolean autoPlayPending;

    /**
     * Used for every receiver registration, so only broadcasts sent within this app process reach
     * the receivers.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Set in onServiceConnected and cleared on disconnect or in onStop.
     */
    private boolean audioServiceBound = false;
    /**
     * Set as soon as bindService is called, so onStart does not bind twice and onStop also unbinds
     * a bind that has not connected yet.
     */
    private boolean audioServiceBinding = false;
    /**
     * Taken from the ServiceBinder in onServiceConnected; null until then and again after
     * onDestroy, so every use checks it.
     */
    private AudioService audioService;
    /**
     * Assigned only by cacheServiceConnection; the context-menu cache actions fall back to
     * starting AudioCacheService by intent while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * The playlist shown in the list; replaced by the PlaylistManager result or by the service's
     * own object when onServiceConnected finds they describe the same list.
     */
    private Playlist playlist;
    private AudioCacheApi audioCacheApi;

    // stock actions
    private boolean ringtoneEnabled = true;
    /**
     * These three flags and shareEnabled decide which entries onCreateItemContextMenu adds and
     * whether onContextItemSelected acts on them.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Read in onCreateOptionsMenu: true pins the share item to the toolbar, false removes it.
     */
    private boolean shareVisible = true;

    /**
     * Looked up in onCreate and used without further null checks by most adapter refreshes.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * The toolbar refresh item, or null when the menu is not built yet or the refresh action was
     * removed; the spinner methods check it and defer through startProgressWhenReady.
     */
    MenuItem refreshItem;
    /**
     * True when the track resources describe a playlist that PlaylistManager must expand; it
     * decides whether onStop saves and onRestart reloads, and it survives rotation through the
     * bundle.
     */
    private boolean playlistExpandable;
    private CacheSyncTask cacheSyncTask;
    /**
     * Tells onCreateOptionsMenu to keep the refresh item; set with playlistExpandable and saved in
     * instance state.
     */
    private boolean needRefreshAction;
    /**
     * Remembers that a refresh spinner was requested before the menu item existed, so
     * onCreateOptionsMenu can start it.
     */
    private boolean startProgressWhenReady;
    /**
     * Created with the activity, so runnables posted from background callbacks run on the thread
     * that owns the views.
     */
    private final Handler handler = new Handler();
    /**
     * Dialog id for the track info dialog built and filled in onCreateDialog and onPrepareDialog.
     */
    static final int DLG_TRACKINFO = 2;
    /**
     * Dialog id for the indeterminate progress dialog; preparing it is what starts fetching track
     * info.
     */
    static final int DLG_GETTINGINFO = 3;
    /**
     * Track whose info is being fetched; saved as "GettingTrackInfo", and a non-null value after a
     * restore counts as restoring the track info dialog.
     */
    AudioItem pendingItem;
    /**
     * True from showing the track info dialog until OK or cancel; saved so a recreated activity
     * knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * These trackInfo strings are the texts placed into the info dialog; showTrackInfoData fills
     * them and instance state keeps them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's description, read from the live view when state is saved and
     * applied again when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * Compared with a live stream's URI in hasTrackInfoChanged; when they match, the dialog shows
     * without fetching stream info. It is volatile so a write from a background thread is seen by
     * the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * The background task fetching track info; cancelled when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    PlaybackTask runningTask;
    /**
     * Inflated in onCreateDialog for DLG_TRACKINFO; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Flipped on every blinker tick; the current visibility is set from it before it is flipped.
     */
    private boolean blinkVisible = false;
    /**
     * Rotation of the default display captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Index from the "AutoPlayTrack" intent extra, or -1; consumed by refreshPlaylistView or
     * onServiceConnected, whichever first has both a playlist and a service.
     */
    private int pendingAutoPlayTrack = -1;

    // ////////////////////////////////////////////////////////////////////////////////////////
    // Activity interface
    // ////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the parent key "material".
        return Audioplayer_1579254010_2fc2e27d4e_699a507115.parentChecker
                .isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        // Inflates audio_main, which must contain the recycler, the controls stub, the seek bar
        // and the time and title views looked up later.
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1579254010_2fc2e27d4e_699a507115_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Builds the UI, restores dialog and refresh state from the bundle, then obtains the playlist:
     * when PlaylistManager is idle it either requests the saved playlist file (expandable
     * resources) or builds the playlist at once from resource arrays; when PlaylistManager is busy
     * it only restores the flags and spinner and lets the playlist arrive through
     * PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // bind to local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1579254010_2fc2e27d4e_699a507115_activity_title);

        // inflate music controls (play/pause/next/prev buttons)
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls are inflated from a ViewStub; NO_ID keeps the inflated root's own id from
        // its layout instead of giving it a new one.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            final View stubView = stub.inflate();
            // If inflation yields nothing the stub is hidden so it takes no space.
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility often; the other controls are looked up once only to attach the click
        // listener.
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
        // Previous, next, shuffle and repeat all go to onClick, which tells them apart by view id.
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The layout must provide this view; later code calls getAdapter on it without checking
        // for null.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // This is set to true for performance if we know that changes in
        // content do not change the child layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a LinearLayoutManager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelRes == -1) {
            appLabelRes = AppNameHelper.getAppLabelRes(this);
        }

        // Default age limit passed to the playlist file load: one day, i.e. 86,400,000 ms.
        long maxAgeMillis = DateUtils.DAY_IN_MILLIS; // 24 hours

        boolean restoringTrackInfo = false;

        // check for possible saved instance state
        if (savedInstanceState != null) {
            // possibly restore track info dialog
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restores whether the info dialog was open; the bundle keys must match those written
            // in onSaveInstanceState.
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // An item still waiting for track info also counts as restoring the dialog, which
            // changes the age limit chosen below.
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // restore status and refresh state
            statusText = savedInstanceState.getString("StatusText");
            // Only a saved title is pushed into the view; without one the title is left for
            // updatePlaybackUi.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            // Overwritten below when PlaylistManager is idle, since the resources are checked
            // again in that branch.
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A non-negative "AutoPlayTrack" extra asks for that track to start once the playlist
            // and service are both ready.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // see if there is a pending PlaylistManager operation
        if (!Audioplayer_1579254010_2fc2e27d4e_699a507115_PlaylistManager.isLoadingOrExpanding(this)) {

            // check for playlist file resource
            boolean hasPlaylistResource = Playlist.isExpandable(
                    this,
                    R.array.Audioplayer_1579254010_2fc2e27d4e_699a507115_track_types,
                    R.array.Audioplayer_1579254010_2fc2e27d4e_699a507115_track_files);
            // Expandable resources mean the list comes from the saved playlist file, so the
            // refresh action is offered and the file is requested; the result arrives as a
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
            if (hasPlaylistResource) {
                playlistExpandable = true;
                needRefreshAction = true;

                // While the info dialog is open or being restored, the load gets an age limit of 0
                // instead of a day.
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylistFile(maxAgeMillis);
            } else {
                playlistExpandable = false;

                // Non-expandable case: the list is built synchronously from the track arrays, with
                // the assets folder that ringtone and asset-info lookups later join to file names.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audioplayer_1579254010_2fc2e27d4e_699a507115/playlist_0";
                builder = builder.addTracks(
                        this,
                        R.array.Audioplayer_1579254010_2fc2e27d4e_699a507115_track_files,
                        R.array.Audioplayer_1579254010_2fc2e27d4e_699a507115_track_titles,
                        R.array.Audioplayer_1579254010_2fc2e27d4e_699a507115_track_descriptions,
                        R.array.Audioplayer_1579254010_2fc2e27d4e_699a507115_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes come from the preferences through the getters, so a new playlist starts in
                // the user's last chosen modes.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                this.playlist = builder.build();
                // audioService is still null in a fresh instance because binding starts in
                // onStart, so any auto-play waits for onServiceConnected.
                refreshPlaylistView();
            }

        } else { // see if it is expanding and adjust UI
            // Without a bundle the flags are recomputed from resources; with one, the saved values
            // from above are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audioplayer_1579254010_2fc2e27d4e_699a507115_track_types,
                        R.array.Audioplayer_1579254010_2fc2e27d4e_699a507115_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is started only when the running operation is an expansion, not a plain
            // load.
            if (Audioplayer_1579254010_2fc2e27d4e_699a507115_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // allow user to control volume of local audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Attaches a banner into the content ad container; onDelayedAdLoad does the same again
        // later.
        AdHelper.attachBanner(this, adLayout);

        // save orientation for orientation change detection
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay may return null, in which case lastRotation stays -1.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the accent from the toolbar theme until a palette
        // swatch arrives.
        applyToolbarColors(-1);
    }

    /**
     * Picks the accent colour, then recolours the controls: play, pause, previous, next, title and
     * both time labels take the accent, while shuffle and repeat take the inactive colour. -1 is
     * the sentinel for using the theme's primary colour; since opaque white (0xFFFFFFFF) equals -1
     * as an int, an opaque white swatch also falls back to the theme.
     */
    private void applyToolbarColors(int swatchAccentColor) {
        // determine new accent color
        if (swatchAccentColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            // A missing toolbar_theme attribute (0) leaves the previous accentColor in place.
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            accentColor = swatchAccentColor;
        }

        // set UI items with new highlight color
        inactiveColor = accentColor;
        // Without a toolbar theme the inactive colour equals the accent, so on and off indicators
        // look alike.
        int toolbarTheme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat are reset to the inactive colour here; updateShuffleButton and
        // updateRepeatButton recolour them by mode afterwards.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Called with palette colours; a highlight of -1 leaves the controls background unchanged,
     * while the accent is always passed on, where -1 again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchHighlightColor,
                                           int swatchAccentColor) {
        // set toolbar swatch and controls background color
        if (swatchHighlightColor != -1) {
            toolbarSwatch = swatchHighlightColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatch);
            }
        }
        // also set new UI elements accent color
        applyToolbarColors(swatchAccentColor);
    }

    /**
     * Builds the fixed event name "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reads the player type, binds AudioService unless already bound or binding, registers the
     * three local receivers, then brings the playback UI up to date.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // bind to audio service
        if (!audioServiceBound && !audioServiceBinding) {
            // Marked before binding so a second onStart before the connection callback does not
            // bind again.
            audioServiceBinding = true;
            final Intent intent = new Intent(
                    "com.ixlerel.dev14664.app121395.audio.action.START", null, this,
                    AudioService.class);
            // The bind intent carries player type 0 and the START action, and BIND_AUTO_CREATE
            // creates the service if it is not running.
            intent.putExtra("com.ixlerel.dev14664.app121395.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // hook up local broadcast manager listeners
        if (audioServiceReceiver == null) {
            // These five actions are the service updates handled by AudioServiceReceiver: state,
            // now-playing text, position, track change and error.
            IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev14664.app121395.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev14664.app121395.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev14664.app121395.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev14664.app121395.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev14664.app121395.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, filter);
            }
        }
        // Ringtone results from SetRingtoneService, either success or error.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev14664.app121395.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev14664.app121395.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            // PlaylistManager results: loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev14664.app121395.Audioplayer_1579254010_2fc2e27d4e_699a507115.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev14664.app121395.Audioplayer_1579254010_2fc2e27d4e_699a507115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev14664.app121395.Audioplayer_1579254010_2fc2e27d4e_699a507115.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev14664.app121395.Audioplayer_1579254010_2fc2e27d4e_699a507115.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev14664.app121395.Audioplayer_1579254010_2fc2e27d4e_699a507115.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver, filter);
            }
        }

        // ensure bound stuff is in UI
        updatePlaybackUi();
    }

    /**
     * When returning to a stopped activity with an expandable playlist, checks what
     * PlaylistManager finished meanwhile: EXPANDED starts a new expansion, SAVED reloads the file
     * with the one-day limit; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // see if expanding playlist was already done in background
        if (playlistExpandable) {
            AdHelper.refreshAds();
            PlaylistStatus status = Audioplayer_1579254010_2fc2e27d4e_699a507115_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS); // 24 hours
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves list scroll and current track whenever the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlayerState();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.attachBanner(this, adLayout);
    }

    /**
     * Saves the playlist unless PlaylistManager is already saving or expanding, cancels cache
     * syncing, unbinds from AudioService, unregisters all receivers and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        // let playlist manager save if needed
        if (playlistExpandable
                && !Audioplayer_1579254010_2fc2e27d4e_699a507115_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while PlaylistManager is saving or expanding, so two writers do not overlap
            // on the same file.
            savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // unbind from audio service
        if (audioServiceBound || audioServiceBinding) {
            // Unbinding also covers a bind still in progress; both flags are cleared so the next
            // onStart binds again.
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        // unregister with local broadcast manager
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                    playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing the cached title view makes setTrackTitle look it up again and makes
        // updatePlaybackUi refresh the title from the service on the next start.
        titleView = null;
        seekBar = null;

        // stopping activity so remove progress visual
        stopRefreshAnimation();
    }

    /**
     * Cancels any track info fetch and drops the pending item and service reference before the
     * superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (runningTask != null) {
            runningTask.cancel(true);
            runningTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears the mark
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the info dialog contents, its scroll offset, refresh flags and title so onCreate can
     * rebuild the same screen after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            final View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // save refresh state
        outState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // save status text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // Playlist
    // ////////////////////////////////////////////////////////////////////////////////////////

    private void expandPlaylist() {
        // Asks PlaylistManager to rebuild the playlist from the track resource arrays and save it
        // afterwards; the result comes back as a PLAYLIST_EXPANDED broadcast, whose handler stops
        // the spinner started here.
        final Intent intent = new Intent(
                "com.ixlerel.dev14664.app121395.Audioplayer_1579254010_2fc2e27d4e_699a507115.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audioplayer_1579254010_2fc2e27d4e_699a507115_PlaylistManager.class);
        // An empty playlist carrying folder, source, modes and owner is handed to PlaylistManager
        // as the current playlist before the service is started, so the expansion has these
        // settings to fill in.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audioplayer_1579254010_2fc2e27d4e_699a507115/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audioplayer_1579254010_2fc2e27d4e_699a507115_PlaylistManager.setCurrentPlaylist(builder.build());
        // Resource ids of the four parallel track arrays go along by id; the arrays themselves are
        // read from resources.
        intent.putExtra(
                "com.ixlerel.dev14664.app121395.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1579254010_2fc2e27d4e_699a507115_track_files);
        intent.putExtra(
                "com.ixlerel.dev14664.app121395.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1579254010_2fc2e27d4e_699a507115_track_titles);
        intent.putExtra(
                "com.ixlerel.dev14664.app121395.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1579254010_2fc2e27d4e_699a507115_track_descriptions);
        intent.putExtra(
                "com.ixlerel.dev14664.app121395.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1579254010_2fc2e27d4e_699a507115_track_types);
        // Same file name that loadPlaylistFile and savePlaylist use.
        intent.putExtra(
                "com.ixlerel.dev14664.app121395.PlaylistManager.extra.FILENAME",
                "Audioplayer_1579254010_2fc2e27d4e_699a507115_playlist.json");
        intent.putExtra(
                "com.ixlerel.dev14664.app121395.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        // Started on the activity's context with the application context as the component context;
        // the spinner starts right after.
        this.startService(intent);
        startRefreshAnimation();
    }

    /**
     * Refreshes list view from {@link #playlist}.
     */
    private void refreshPlaylistView() {
        // guard
        if (recyclerView == null) {
            // Returns early when the list view is not available yet.
            return;
        }

        // The first call creates the adapter with this activity as context, click listener and
        // context-menu listener; later calls only swap the playlist into the existing adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1579254010_2fc2e27d4e_699a507115));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // update UI
        restoreListScroll();

        // see if need to start player
        if (playlist != null && audioService != null) {
            // Auto-play starts a track only when the service is stopped, or paused on a different
            // playlist; for example a service paused on this same playlist is left paused.
            // pendingAutoPlayTrack is consumed even when nothing is played.
            boolean playNow = false;
            if (pendingAutoPlayTrack >= 0) {
                final Playlist serviceList = audioService.getPlaylist();
                final boolean samePlaylist = playlist.isSameAs(serviceList);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playNow = true;
                }
                if (playNow) {
                    playTrackAt(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
            } else if (autoPlayPending) {
                final Playlist serviceList = audioService.getPlaylist();
                final boolean samePlaylist = playlist.isSameAs(serviceList);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playNow = true;
                }
                if (playNow) {
                    playTrackAt(0);
                }
            } else {
                // With no auto-play requested, autoPlayPending is left unchanged.
                return;
            }
            autoPlayPending = false;
        }
    }

    // playlist list item selection listeners

    @Override
    public final void onTrackClicked(int position) {
        // A negative position such as RecyclerView.NO_POSITION (-1) is ignored.
        if (position < 0) {
            return;
        }

        // play the track at selected position
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist to the track, hands the whole playlist to the service and sends a play
     * intent with the track index; if the adapter has no item there or the service is not bound,
     * only the playlist index changes.
     */
    private void playTrackAt(int trackIndex) {
        // move playlist position to selected track
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The track is fetched through the adapter, so the adapter must hold the same playlist for
        // indexes to match.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedTrack;
        if (adapter != null) {
            selectedTrack = adapter.getItem(trackIndex);
        } else {
            selectedTrack = null;
        }

        // check service before starting stuff
        if (selectedTrack == null || audioService == null) {
            return;
        }

        // have service replace playlist
        audioService.setPlaylist(this.playlist);
        // Start position 0 and auto-start off make the explicit play intent below the thing that
        // starts playback.
        audioService.startPosition = 0;
        audioService.setAutoStart(false);

        // start audio service with playlist start intent
        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
        intent.putExtra(
                "com.ixlerel.dev14664.app121395.extra.TRACK_INDEX",
                trackIndex);
        // Sent through startService so the service keeps running after the activity unbinds.
        this.startService(intent);

        // force title to update in UI
        titleView = null;

        // check if we need to bind to Audio service
        if (!audioServiceBound) {
            // When not bound, the play intent itself is used to bind; onServiceConnected then
            // refreshes the UI, otherwise the UI is refreshed here.
            audioServiceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // Preferences
    // ////////////////////////////////////////////////////////////////////////////////////////

    private SharedPreferences getAppPrefs() {
        // Modes live in a named preferences file rather than in getPreferences, which
        // restoreListScroll and savePlayerState use.
        SharedPreferences sharedPreferences = null;
        sharedPreferences = getSharedPreferences(
                "com.ixlerel.dev14664.app121395.AudioActivity",
                Context.MODE_PRIVATE);
        return sharedPreferences;
    }

    /**
     * Applies the repeat mode to the service, the activity playlist and the indicator, stores it,
     * and shows msg as a toast when it is not empty; menu selections pass null and so show no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                                                    String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatButton(repeatMode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so getRepeatMode reads the new mode straight away.
                editor.commit();
            }
        }
        // show user feedback
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Sets the shuffle mode on the activity playlist (shuffling it when turning shuffle on), then
     * on the service's playlist, updates the indicator, stores the mode and shows msg when
     * non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                                    String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service keeps its own playlist object, which may or may not be the activity's one.
        Playlist localPlaylist;
        if (audioService != null) {
            localPlaylist = audioService.getPlaylist();
        } else {
            localPlaylist = null;
        }

        // apply the mode to the service playlist as well
        if (localPlaylist != null) {
            localPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when hasSameOrderAs reports that its order
                // differs from the activity list just shuffled above.
                boolean createNewBackup = true;
                if (localPlaylist != null) {
                    // see if the service playlist already has our order
                    Playlist localBackup = playlist;
                    if (localBackup != null) {
                        if (localPlaylist.hasSameOrderAs(localBackup)) {
                            createNewBackup = false;
                        }
                    }
                }
                if (createNewBackup) {
                    localPlaylist.shuffle();
                }
            }
        }

        // set playlist mode button icon
        updateShuffleButton(shuffleMode);

        // save the playlist mode
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // show user feedback
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Returns the stored repeat mode; loadRepeatMode yields OFF when nothing is stored, so the
     * playlist, service and OFF fallbacks below run only when getAppPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = loadRepeatMode();
        if (repeat == null) {
            if (playlist != null) {
                repeat = playlist.repeatMode;
            } else if (audioService != null) {
                repeat = audioService.getRepeatMode();
            } else {
                repeat = Playlist.RepeatMode.OFF;
            }
        }
        return repeat;
    }

    /**
     * Same order as getRepeatMode: stored value first, defaulting to SEQUENTIAL, then the
     * playlist, then the service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // check if player is shuffling
        Playlist.ShuffleMode shuffle = loadShuffleMode();
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * Turns the stored name back into the enum; valueOf throws IllegalArgumentException for a name
     * that is not one of the constants.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        // get the prefs to read
        SharedPreferences prefs = getAppPrefs();

        // read mode
        if (prefs != null) {
            // A missing key yields SEQUENTIAL, so the result is non-null whenever the preferences
            // exist.
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // Player state
    // ////////////////////////////////////////////////////////////////////////////////////////

    private void restoreListScroll() {
        // Reads the "listIndex" written by savePlayerState, defaulting to the top of the list.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first completely visible row, the playback state name and the current track index
     * in the activity's own preferences.
     */
    private void savePlayerState() {
        if (layoutManager == null) {
            return; // guard
        }

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION (-1) happens when no row is fully visible, for example with an empty list; 0
        // is stored instead.
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }

        // get prefs to write
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // write the data
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                // commit writes
                editor.commit();
            }
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // Options menu
    // ////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu, then keeps or removes the share and refresh items from the current
        // flags.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // possibly show share action item
        if (shareVisible) {
            // The share item is forced to always show as a toolbar icon.
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // show or remove refresh accordingly
        refreshItem = null;
        // The refresh item is kept so startRefreshAnimation can put a progress view on it; if a
        // spinner was requested before the menu existed, it starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            menu.removeItem(R.id.refresh);
        }

        // Uses the superclass helper that takes the inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens and checks the submenu entries matching the stored shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // check current shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL checks the "off" entry; any other mode checks the "on" entry.
                Playlist.ShuffleMode shuffle = getShuffleMode();
                MenuItem subItem;
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    subItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    subItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        // check current repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // get repeat mode and check proper item
                Playlist.RepeatMode repeat = getRepeatMode();
                // Maps the repeat mode to its entry, for example ALL_TRACKS to repeat_mode_all;
                // OFF and any other value check repeat_mode_off.
                int itemId = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = subMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        // stock call
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles stop, current track, repeat, shuffle, refresh and share items; anything left with
     * result false is passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Stop is sent to the service as an intent and counts as handled even when the service
            // is not bound.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Audioplayer_1579254010_2fc2e27d4e_699a507115.this, audioService.getClass());
                    this.startService(intent);
                }
                result = true;
            }
            break;
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(
                        Audioplayer_1579254010_2fc2e27d4e_699a507115.this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
            }
            break;
            // Repeat entries act only when a playlist exists; otherwise result stays false and the
            // superclass gets the item.
            case R.id.repeat_mode_off:
                // set repeat mode to turn off all repeating for player
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                // set the repeat mode to only repeat the playing track
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                // set the repeat mode to repeat the entire playlist
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            // The shuffle entries leave result false, so super.onOptionsItemSelected also runs
            // after the mode is changed.
            case R.id.shuffle_mode_off:
                // set shuffle mode to OFF
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                // set shuffle mode to ON
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Saves position first so the list can scroll back after the expanded playlist
            // replaces the current one.
            case R.id.refresh: {
                // save latest player state for positioning
                savePlayerState();

                // expand playlist again
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                result = true;
            }
            break;
            // Builds the share text: with a service track it is the listening_to text for the
            // now-playing title, plus a space and the item URI when the item is a shareable link;
            // without one it describes the playlist's current item; if still empty it names the
            // app.
            case R.id.share: {
                // if the player has a track, mention it in the share text,
                // otherwise share the app name
                String message = "";
                // A title equal to the no_track string is not shared as a track name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareableLink()) {
                        if (message.length() > 0) {
                            // add a space to combine the two parts of the text
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when no service track exists and the playlist has a current index
                    // other than -1.
                    message = getListeningToText(playlist.getCurrentItem());
                }
                // An empty message falls back to listening_to with the app name.
                if (message.length() == 0) {
                    message = getString(
                            R.string.listening_to,
                            AppNameHelper.getAppName(Audioplayer_1579254010_2fc2e27d4e_699a507115.this,
                                    appLabelRes));
                }

                // Plain-text ACTION_SEND lets the system offer any app that accepts shared text.
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, message);

                // fire share activity
                this.startActivity(share);
                result = true;
            }
            break;
            default:
                break;
        }

        // if there is no handler yet send others to stock call
        if (!result) {
            // Unhandled items go to the superclass, which may handle navigation and shared items.
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * True only when the service is bound, a playlist exists and the service's playlist isSameAs
     * this one; transport buttons, broadcasts and the seek bar all check it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null
                && playlist != null
                && this.playlist.isSameAs(audioService.getPlaylist());
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // Context menu
    // ////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu,
                                                          final int position) {
        // Builds the per-track context menu; each entry's group id picks the action and its item
        // id carries the position, which onContextItemSelected reads back.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Group 6 opens the track info dialog and is offered only when the position has an
            // item.
            menu.add(6, position, Menu.NONE,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // only offer ringtone when the device has telephony
        if (ringtoneEnabled && hasTelephony()) {
            // Group 1 sets a ringtone and is offered only when the device reports a phone type.
            menu.add(1, position, Menu.NONE,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches a context-menu choice by group id: 1 to 3 set a sound, 4 shares, 6 opens track
     * info, 11 to 19 handle cache and playback actions; unknown groups and item id -1 go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the playlist position set in onCreateItemContextMenu.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1 to 3 first need permission to write system settings; with it they go on to
            // the storage permission check, without it the user is sent to the settings screen.
            case 1: {
                // set track as ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handlePermissionAndSave(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            // Handle notification click
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handlePermissionAndSave(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            // Handle alarm click
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handlePermissionAndSave(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            // Handle share click
            case 4: {
                // Shares one track's listening_to text, or shows a toast when there is no playlist
                // or no item at that position.
                if (shareEnabled) {
                    Intent share = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            // get the text message for the share action
                            String extra = getListeningToText(audioItem);
                            if (extra.length() == 0) {
                                extra = getString(
                                        R.string.listening_to,
                                        AppNameHelper.getAppName(
                                                Audioplayer_1579254010_2fc2e27d4e_699a507115.this, appLabelRes));
                            }

                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, extra);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    // fire share activity
                    if (share != null) {
                        this.startActivity(share);
                    }
                }
                break;
            }
            // Only stores the item and shows the progress dialog; fetching starts in
            // onPrepareDialog for DLG_GETTINGINFO.
            case 6: {
                // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(DLG_GETTINGINFO);
                    }
                }
                break;
            }
            // For a remote, non-live track, builds a play intent wrapped in a PendingIntent and
            // asks the cache service to download the file and fire it when done, so playback
            // starts after caching.
            case 11: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote()
                            && (!audioItem.type.isLive())) {
                        // Each PendingIntent gets a fresh request code from IdGenerator; with
                        // flags 0, an earlier PendingIntent for an equal intent and the same code
                        // would be returned unchanged with its old extras.
                        final int requestCode = IdGenerator.nextId();
                        final Playlist activityPlaylist = this.playlist;
                        final String trackTitle = audioItem.title;
                        final Intent intent = new Intent(
                                "com.ixlerel.dev14664.app121395.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra(
                                "com.ixlerel.dev14664.app121395.extra.TRACK_INDEX",
                                position);
                        intent.putExtra(
                                "com.ixlerel.dev14664.app121395.extra.PLAYER_TYPE",
                                0);
                        if (activityPlaylist != null) {
                            intent.putExtra(
                                    "com.ixlerel.dev14664.app121395.extra.PLAYLIST_ID",
                                    activityPlaylist.id);
                        }
                        intent.putExtra(
                                "com.ixlerel.dev14664.app121395.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1579254010_2fc2e27d4e_699a507115_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra(
                                    "com.ixlerel.dev14664.app121395.extra.TITLE",
                                    trackTitle);
                        }
                        // A second PendingIntent reloads the saved playlist file, so the play
                        // request can find the playlist when it fires.
                        final Intent loadIntent = Audioplayer_1579254010_2fc2e27d4e_699a507115_PlaylistManager
                                .createLoadIntent(this, "Audioplayer_1579254010_2fc2e27d4e_699a507115_playlist.json");
                        intent.putExtra(
                                "com.ixlerel.dev14664.app121395.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.nextId(), loadIntent, 0));

                        // the download service starts playback when caching is done
                        PendingIntent notiIntent = PendingIntent.getService(this,
                                requestCode, intent, 0);
                        // getService returns null only in rare cases; then the user gets a toast
                        // instead of a download.
                        if (notiIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with autoplay on carries the same PendingIntent.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(
                                        audioItem.uri, false, true, notiIntent);
                            } else {
                                final Intent downloadIntent = new Intent(
                                        "com.ixlerel.dev14664.app121395.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra(
                                        "com.ixlerel.dev14664.app121395.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra(
                                        "com.ixlerel.dev14664.app121395.extra.AUTOPLAY", true);
                                downloadIntent.putExtra(
                                        "com.ixlerel.dev14664.app121395.extra.AUTOPLAY_INTENT",
                                        notiIntent);
                                this.startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Downloads a remote, non-live track without playing it, directly or through a
            // DOWNLOAD intent with autoplay off.
            case 12: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote()
                            && (!audioItem.type.isLive())) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(audioItem.uri);
                        } else {
                            final Intent intent = new Intent(
                                    "com.ixlerel.dev14664.app121395.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.ixlerel.dev14664.app121395.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra(
                                    "com.ixlerel.dev14664.app121395.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling works only through a bound cache service; otherwise nothing happens.
            case 13: {
                if (this.playlist != null) {
                    if (this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Groups 14 and 15 both just play the track at the position.
            case 14:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: {
                // pause the track if it is the current one
                if (audioService != null && this.playlist != null) {
                    // Pause and stop act only when the service plays this playlist and the chosen
                    // row is its current track.
                    if (this.playlist.isSameAs(audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                Audioplayer_1579254010_2fc2e27d4e_699a507115.this, audioService.getClass());
                        this.startService(intent);
                    }
                }
            }
            break;
            case 17: {
                // stop the track if it is the current one
                if (audioService != null && this.playlist != null) {
                    if (this.playlist.isSameAs(audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                Audioplayer_1579254010_2fc2e27d4e_699a507115.this, audioService.getClass());
                        this.startService(intent);
                    }
                }
            }
            break;
            // Resets the cached size of the track to 0 and refreshes the list; if the row is the
            // current track of this playlist, playback also seeks to 0.
            case 18: {
                // reset the cached size of the track and update the list
                boolean refresh = false;
                if (audioService != null && this.playlist != null) {
                    if (this.playlist.isSameAs(audioService.getPlaylist())
                            && this.playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        // seekTo(0) runs even without a cache service, while refresh stays false
                        // in that case.
                        audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setSize(
                                    this.playlist.getItemUri(position), 0);
                        }
                        refresh = true;
                    } else if (this.audioCacheService != null) {
                        // For any other row the size is reset only with a bound cache service.
                        this.audioCacheService.setSize(
                                this.playlist.getItemUri(position), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file directly or through a DELETE intent with the track URI.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            final Intent intent = new Intent(
                                    "com.ixlerel.dev14664.app121395.AudioCache.action.DELETE", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.ixlerel.dev14664.app121395.extra.FROM_URI",
                                    audioItem.uri);
                            this.startService(intent);
                        }
                    }
                }
                break;
            // Any other group is left to the superclass, and the method returns true for all
            // handled groups.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    // storing a ringtone needs WRITE_EXTERNAL_STORAGE
    private void handlePermissionAndSave(int request,
                                         final int position) {
        // Stores the request so the dialog and permission callbacks know which sound to set for
        // which track; the request code used for the permission request equals the sound kind,
        // which onRequestPermissionsResult maps back.
        this.pendingRequestCode = request;
        this.pendingTrackIndex = position;
        // Storing the sound needs WRITE_EXTERNAL_STORAGE; only when it is already granted does the
        // switch below run at once.
        int permissionState = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            // When the system suggests a rationale, the request is made only after the user
            // confirms the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(
                                    DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code comes from the field, since the dialog
                                        // may be answered after other requests have changed the
                                        // local arguments.
                                        final String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                        ActivityCompat
                                                .requestPermissions(
                                                        Audioplayer_1579254010_2fc2e27d4e_699a507115.this,
                                                        permissions,
                                                        Audioplayer_1579254010_2fc2e27d4e_699a507115.this.pendingRequestCode);
                                        break;
                                    }
                                    // Declining or any button other than positive drops the
                                    // pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        Audioplayer_1579254010_2fc2e27d4e_699a507115.this.pendingRequestCode = -1;
                                        Audioplayer_1579254010_2fc2e27d4e_699a507115.this.pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Audioplayer_1579254010_2fc2e27d4e_699a507115.this.pendingRequestCode = -1;
                                Audioplayer_1579254010_2fc2e27d4e_699a507115.this.pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            final String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // Without a rationale the permission is requested at once; the outcome arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, permissions,
                    request);
            return;
        }
        // Permission already granted: 1 ringtone, 2 notification sound, 3 alarm, then the pending
        // state is cleared.
        switch (request) {
            case 1:
                setRingtoneFromItem(position,
                        RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(position,
                        RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void showPermissionRationale(String rational,
                                         DialogInterface.OnClickListener callback,
                                         DialogInterface.OnCancelListener cancelCallback) {
        // Both buttons share one click callback, which tells them apart by button id; back or
        // touching outside calls the cancel callback instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(rational).setPositiveButton(android.R.string.ok, callback).setNegativeButton(android.R.string.cancel, callback)
                .setOnCancelListener(cancelCallback).create().show();
    }

    /**
     * Grants for codes 1 to 3 set the matching sound for pendingTrackIndex; an empty result array,
     * as when the request is interrupted, sets nothing. Pending state is cleared for every code,
     * including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains why write-settings access is needed and, on OK, opens the system screen for it with
     * request code 50; onActivityResult resumes from there.
     */
    private void requestWriteSettingsPermission(int request, int position) {
        pendingRequestCode = request;
        pendingTrackIndex = position;
        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog,
                                              int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI must name this app's package so the settings
                                // screen shows the right app.
                                intent.setData(Uri
                                        .parse("package:com.ixlerel.dev14664.app121395"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) write-settings access is granted with the manifest, so it is treated
        // as always available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // Track info dialog
    // ////////////////////////////////////////////////////////////////////////////////////////

    private void showTrackInfoFor(final AudioItem item,
                                  final DownloadResult response) {
        // Clears the task and pending item at once, then posts the dialog swap to the handler so
        // view work runs on the UI thread even when called from a background callback.
        runningTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not dismissed, so the next showDialog builds
                    // a fresh one and onPrepareDialog starts a new fetch.
                    removeDialog(DLG_GETTINGINFO);

                    // update UI and show dialog
                    showTrackInfoData(
                            Audioplayer_1579254010_2fc2e27d4e_699a507115.this, item, response);
                    // A newly fetched result always opens at the top; only a restored dialog
                    // reuses the saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_TRACKINFO);
                    hasTrackInfoChanged(item.uri);
                }
            });
        }
    }

    /**
     * These static helpers let the separate callback classes reach this activity's private members
     * and state.
     */
    static void showTrackInfoFor(Audioplayer_1579254010_2fc2e27d4e_699a507115 activity,
                                 AudioItem item, DownloadResult response) {
        activity.showTrackInfoFor(item, response);
    }

    static void clearRunningTask(Audioplayer_1579254010_2fc2e27d4e_699a507115 activity) {
        activity.runningTask = null;
    }

    static void resetTrackInfoScroll(Audioplayer_1579254010_2fc2e27d4e_699a507115 activity) {
        activity.trackInfoScrollY = 0;
    }

    static void clearPendingItem(Audioplayer_1579254010_2fc2e27d4e_699a507115 activity) {
        activity.pendingItem = null;
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml; for example lastBadHtml null and
     * URI "x" gives true, and a null URI always gives false.
     */
    private boolean hasTrackInfoChanged(String checkUrl) {
        boolean hasChanged = false;
        if (checkUrl != null && !(checkUrl.equals(lastBadHtml))) {
            hasChanged = true;
        }
        return hasChanged;
    }

    /**
     * Builds the two dialogs: DLG_GETTINGINFO is an indeterminate progress dialog whose cancel
     * stops the running fetch, DLG_TRACKINFO an alert around the inflated track info view that
     * clears showingTrackInfo on OK or cancel.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        switch (id) {
            case DLG_GETTINGINFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancel does the clean-up only while a task is running;
                                // removeDialog makes the next request rebuild the dialog.
                                if (runningTask != null) {
                                    runningTask.cancel(true);
                                    runningTask = null;
                                    pendingItem = null;
                                    removeDialog(DLG_GETTINGINFO);
                                }
                            }
                        });
                break;
            case DLG_TRACKINFO:
                // The view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll.
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Each time the progress dialog is shown it starts fetching info for pendingItem: new live
     * stream URIs through Downloader, repeated live URIs straight to the dialog with an empty
     * result, assets through AssetInfoTask and other tracks through StreamMetadataTask. A null
     * pendingItem posts the error runnable instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DLG_GETTINGINFO:
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams use stream-status info; all other types read tag metadata.
                    if (item.type.isLive()) {
                        if (hasTrackInfoChanged(item.uri)) {
                            // live stream with new URL => fetch stream info
                            pendingItem = item;
                            final Downloader.DownloadCallback callback = new Audioplayer_1579254010_2fc2e27d4e_699a507115_StreamInfoCallback(this, item);
                            final Downloader task = new Downloader(callback);
                            // runningTask is set before execute so a cancel during the fetch can
                            // reach the task.
                            runningTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // live stream with same URL => show without stream info
                            showTrackInfoFor(item, DownloadResult.empty());
                        }
                    } else {
                        // build stream metadata listener
                        pendingItem = item;
                        final TrackInfoCallback callback = new Audioplayer_1579254010_2fc2e27d4e_699a507115_TrackInfoListener(this, item);
                        if (item.isAsset()) {
                            // ASSET
                            AssetInfoTask task = new AssetInfoTask(callback);
                            runningTask = task;
                            try {
                                String fileName = item.uri;
                                // Asset names are joined to the playlist folder: a track "a.mp3"
                                // with folder "x/playlist_0" opens "x/playlist_0/a.mp3"; a null or
                                // empty folder opens the name as is.
                                String folder = this.playlist != null ? this.playlist.folder
                                        : "Audioplayer_1579254010_2fc2e27d4e_699a507115/playlist_0";
                                if (folder != null && !("".equals(folder))) {
                                    fileName = folder + "/" + fileName;
                                }
                                final AssetFileDescriptor assetDescriptor =
                                        getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{assetDescriptor});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the dialog still shows, just
                                // without tags.
                                e.printStackTrace();
                                runningTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audioplayer_1579254010_2fc2e27d4e_699a507115_ShowTrackInfoWithoutTags(this, item));
                                }
                            }
                        } else {
                            StreamMetadataTask task = new StreamMetadataTask(callback);
                            runningTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audioplayer_1579254010_2fc2e27d4e_699a507115_ShowTrackInfoError(this));
                    }
                }
                break;
            // Fills the info dialog from the trackInfo fields; a missing title shows the
            // track_has_no_title text, and each other section's heading, line and text are hidden
            // together when its value is null or empty.
            case DLG_TRACKINFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View borderView = trackInfoView.findViewById(R.id.artist_line);
                    TextView divView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (borderView != null) {
                            borderView.setVisibility(View.VISIBLE);
                        }
                        if (divView != null) {
                            divView.setText(trackInfoArtist);
                            divView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (borderView != null) {
                            borderView.setVisibility(View.GONE);
                        }
                        if (divView != null) {
                            divView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    borderView = trackInfoView.findViewById(R.id.album_line);
                    divView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (borderView != null) {
                            borderView.setVisibility(View.VISIBLE);
                        }
                        if (divView != null) {
                            divView.setText(trackInfoAlbum);
                            divView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (borderView != null) {
                            borderView.setVisibility(View.GONE);
                        }
                        if (divView != null) {
                            divView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    borderView = trackInfoView.findViewById(R.id.year_line);
                    divView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (borderView != null) {
                            borderView.setVisibility(View.VISIBLE);
                        }
                        if (divView != null) {
                            divView.setText(trackInfoYear);
                            divView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (borderView != null) {
                            borderView.setVisibility(View.GONE);
                        }
                        if (divView != null) {
                            divView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    borderView = trackInfoView.findViewById(R.id.shoutcast_line);
                    divView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (borderView != null) {
                            borderView.setVisibility(View.VISIBLE);
                        }
                        if (divView != null) {
                            divView.setText(trackInfoShoutcast);
                            divView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (borderView != null) {
                            borderView.setVisibility(View.GONE);
                        }
                        if (divView != null) {
                            divView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    borderView = trackInfoView.findViewById(R.id.description_line);
                    divView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (borderView != null) {
                            borderView.setVisibility(View.VISIBLE);
                        }
                        if (divView != null) {
                            divView.setText(trackInfoDescription);
                            divView.setVisibility(View.VISIBLE);

                            // restore scroll position to last remembered y offset
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the description has been laid
                            // out; scrolling earlier would be clamped to the old content height.
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (borderView != null) {
                            borderView.setVisibility(View.GONE);
                        }
                        if (divView != null) {
                            divView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen; the permission is checked again
        // because the result code does not say whether it was granted.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Continues with the storage check only when a request was actually pending.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    handlePermissionAndSave(pendingRequestCode,
                            pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // Ringtone
    // ////////////////////////////////////////////////////////////////////////////////////////

    private boolean hasTelephony() {
        // A device is treated as having telephony unless the manager reports PHONE_TYPE_NONE, so a
        // null manager also counts as telephony.
        TelephonyManager tm = (TelephonyManager) this.getSystemService(
                Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and for ringtones that the device has telephony, showing a toast
     * on the first failure; then SetRingtoneService receives the item, its folder and the sound
     * type.
     */
    private void setRingtoneFromItem(int trackIndex, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                    .show();
            return;
        }
        // check current playlist and index
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        // An invalid index leaves item null, which falls into the same toast as a missing item.
        if (playlist.isValidIndex(trackIndex)) {
            item = playlist.getItem(trackIndex);
        }
        if (item == null) {
            Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // check if we can use the item
        if (item.type.isLive()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                    .show();
            return;
        }
        // Only the ringtone type needs telephony; notification and alarm sounds are allowed on
        // devices without a phone.
        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // start the ringtone service
        final Intent intent = new Intent(this,
                SetRingtoneService.class);
        intent.putExtra(
                "com.ixlerel.dev14664.app121395.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra(
                "com.ixlerel.dev14664.app121395.SetRingtoneService.AUDIO_FOLDER",
                this.playlist.folder);
        intent.putExtra(
                "com.ixlerel.dev14664.app121395.SetRingtoneService.RINGTONE_TYPE", type);
        // The outcome comes back as a local broadcast to SetRingtoneReceiver.
        this.startService(intent);
    }

    private String getRingtoneTypeName(int type) {
        // Maps the three RingtoneManager sound types to display names for toasts; any other type
        // throws.
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isExternalStorageMounted() {
        // Writable external storage is required, so only MEDIA_MOUNTED counts; read-only media
        // does not.
        final String status = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(status);
    }

    /**
     * Builds share text of title, then album, artist and year in parentheses, then the URI for
     * shareable links. For example title "Song", album "A", no artist and year "1999" gives "Song
     * (A, 1999)". Without a title only the URI is used, and the result is always wrapped in the
     * listening_to string.
     */
    private String getListeningToText(AudioItem item) {
        String str = "";
        if (item != null) {
            str = item.title;
            if (str != null && str.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The comma rules keep the list tidy: each later field is prefixed with ", " only
                // when something already stands in the parentheses.
                if (hasAlbum || hasArtist || hasYear) {
                    str += " (";
                    if (hasAlbum) {
                        str += album;
                        if (hasArtist) {
                            str += ", " + artist;
                        }
                        if (hasYear) {
                            str += ", " + year;
                        }
                    } else if (hasArtist) {
                        str += artist;
                        if (hasYear) {
                            str += ", " + year;
                        }
                    } else if (hasYear) {
                        str += year;
                    }
                    str += ")";
                }
                if (item.isShareableLink()) {
                    if (str.length() > 0) {
                        str += " ";
                    }
                    str += item.uri;
                }
            } else {
                // A track with no title is described only by its URI, or by nothing when that is
                // empty too.
                str = "";
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    str = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, str);
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // Callbacks
    // ////////////////////////////////////////////////////////////////////////////////////////

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // Receives the service through its binder, records the bound state and refreshes the
            // UI, restarts the time blinker if our playlist is paused, reconciles playlists and
            // finally runs any pending auto-play.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef
                    .get();
            audioServiceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                // A paused service on our playlist gets a blinking time display straight after
                // binding, just as a Paused broadcast would start it.
                if (isPlayingPlaylist()) {
                    // make sure blinker is running if paused
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            }

            // if we have a playlist see if the service needs it
            if (Audioplayer_1579254010_2fc2e27d4e_699a507115.this.playlist != null && audioService != null) {
                // An empty service takes our playlist; a service holding the same list keeps its
                // own object, which the activity and adapter then adopt so both share index and
                // state.
                final Playlist localPlaylist = audioService.getPlaylist();
                if (localPlaylist == null || localPlaylist.size() == 0) {
                    // service had nothing, push UI playlist into service
                    audioService.setPlaylist(
                            Audioplayer_1579254010_2fc2e27d4e_699a507115.this.playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else {
                    // take over the service's playlist if it matches ours
                    if (Audioplayer_1579254010_2fc2e27d4e_699a507115.this.playlist.isSameAs(localPlaylist)) {
                        Audioplayer_1579254010_2fc2e27d4e_699a507115.this.playlist = localPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(localPlaylist);
                        }
                    }
                }

                // Unlike refreshPlaylistView, this path starts the requested track without
                // checking whether the service is playing, then consumes both auto-play requests.
                if (pendingAutoPlayTrack >= 0) {
                    playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // make sure mode buttons are in sync
            bindPlaylistViews();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; the audioService reference stays until onDestroy.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Selects the shared cache file, then merges entries from this activity's own cache
            // file into it.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            // switch to audio cache file and merge any cached
            // resources for the current track list
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCache("Audioplayer_1579254010_2fc2e27d4e_699a507115_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // audioCacheService itself is kept; only the flag and audioCacheApi are cleared.
            audioCacheApi = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent data) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.ixlerel.dev14664.app121395.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                "com.ixlerel.dev14664.app121395.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // LOADED and EXPANDED both adopt PlaylistManager's current playlist with the stored
            // modes, align it with the service and refresh the views; LOADED also saves the
            // playlist and refreshes the playback UI, while EXPANDED stops the spinner. NOT_LOADED
            // starts an expansion and ERROR stops the spinner on expansion errors.
            if ("com.ixlerel.dev14664.app121395.Audioplayer_1579254010_2fc2e27d4e_699a507115.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // see if service is playing our current playlist
                boolean sameAsService = false;
                // Compared against the old playlist before it is replaced; a service with no
                // playlist counts as the same.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService
                        .getPlaylist().isSameAs(
                                playlist))) {
                    sameAsService = true;
                }

                // keep the modes, they are not stored with the playlist
                final Playlist.RepeatMode oldMode = getRepeatMode();
                final Playlist.ShuffleMode oldShuffle = getShuffleMode();
                // The local variable shadows the field, so the assignments below use the qualified
                // this to reach the field.
                Playlist playlist = Audioplayer_1579254010_2fc2e27d4e_699a507115_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audioplayer_1579254010_2fc2e27d4e_699a507115.this.playlist = playlist;

                    // transfer stock states
                    Audioplayer_1579254010_2fc2e27d4e_699a507115.this.playlist.repeatMode = oldMode;
                    Audioplayer_1579254010_2fc2e27d4e_699a507115.this.playlist.shuffleMode = oldShuffle;

                    // Keeps the service's current track when the new playlist describes the same
                    // list, and installs the new playlist in the service.
                    syncServicePlaylist(Audioplayer_1579254010_2fc2e27d4e_699a507115.this.playlist);

                    // sync playlist view with loaded playlist
                    refreshPlaylistView();
                    bindPlaylistViews();

                    // Writes the loaded playlist back to the file through PlaylistManager.
                    savePlaylist();

                    // update the player service with the up to date playlist
                    if (sameAsService) {
                        audioService.setPlaylist(
                                Audioplayer_1579254010_2fc2e27d4e_699a507115.this.playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startTimeBlink();
                            }
                        }
                    }
                }
            } else if ("com.ixlerel.dev14664.app121395.Audioplayer_1579254010_2fc2e27d4e_699a507115.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When no saved playlist is loaded, the list is rebuilt from resources, which also
                // starts the spinner.
                expandPlaylist();
            } else if ("com.ixlerel.dev14664.app121395.Audioplayer_1579254010_2fc2e27d4e_699a507115.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // see if service is playing our current playlist
                boolean sameAsService = false;
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService
                        .getPlaylist().isSameAs(
                                playlist))) {
                    sameAsService = true;
                }

                // keep the modes, they are not stored with the playlist
                final Playlist.RepeatMode oldMode = getRepeatMode();
                final Playlist.ShuffleMode oldShuffle = getShuffleMode();
                Playlist playlist = Audioplayer_1579254010_2fc2e27d4e_699a507115_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audioplayer_1579254010_2fc2e27d4e_699a507115.this.playlist = playlist;

                    // transfer stock states
                    Audioplayer_1579254010_2fc2e27d4e_699a507115.this.playlist.repeatMode = oldMode;
                    Audioplayer_1579254010_2fc2e27d4e_699a507115.this.playlist.shuffleMode = oldShuffle;

                    syncServicePlaylist(Audioplayer_1579254010_2fc2e27d4e_699a507115.this.playlist);

                    // sync playlist view with expanded playlist
                    refreshPlaylistView();
                    bindPlaylistViews();

                    // update the player service with the up to date playlist
                    if (sameAsService) {
                        audioService.setPlaylist(
                                Audioplayer_1579254010_2fc2e27d4e_699a507115.this.playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if (!"com.ixlerel.dev14664.app121395.Audioplayer_1579254010_2fc2e27d4e_699a507115.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlerel.dev14664.app121395.Audioplayer_1579254010_2fc2e27d4e_699a507115.PlaylistManager.broadcast.ERROR".equals(action)) {
                // ERROR_SAVING and ERROR_LOADING end silently; ERROR_EXPANDING removes the
                // spinner. valueOf throws for a status string that is not a PlaylistStatus name.
                String extra = intent
                        .getStringExtra("com.ixlerel.dev14664.app121395.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING: {
                            // get rid of progress bar
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every service broadcast is ignored unless the service is playing this activity's
            // playlist, so another player's updates never touch this screen.
            String action = intent.getAction();

            // broadcasts only matter while our playlist is playing
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.ixlerel.dev14664.app121395.broadcast.STATE_CHANGED".equals(action)) {
                String extra = intent
                        .getStringExtra("com.ixlerel.dev14664.app121395.extra.STATE");
                intent.getIntExtra(
                        "com.ixlerel.dev14664.app121395.extra.PLAYER_TYPE", 0);

                // The STATE extra must be present and a valid constant name, since valueOf rejects
                // null or unknown names with an exception.
                switch (AudioService.PlaybackState.valueOf(extra)) {
                    // Preparing shows the new title, shows pause, stops blinking and resets the
                    // seek bar and time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService
                                    .getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the seek bar, shows play, stops blinking and clears the title
                    // unless it already reads no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        if (statusText != null
                                && !(statusText
                                .equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing re-reads duration and position in updatePlaybackUi, which also
                    // restarts the one-second progress updates.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused shows play and blinks the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn on every state change so per-track icons follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev14664.app121395.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while the seek bar is known; onStop clears it.
                if (seekBar != null) {
                    int pos = intent
                            .getIntExtra(
                                    "com.ixlerel.dev14664.app121395.extra.SEEK_POSITION",
                                    0);

                    // update UI
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.ixlerel.dev14664.app121395.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String track = intent
                        .getStringExtra("com.ixlerel.dev14664.app121395.extra.NOW_PLAYING_TEXT");
                // Non-empty text becomes the title, except that a stopped service blanks it when
                // the shown title is not no_track; empty or missing text shows no_track.
                if (track != null && track.length() != 0) {
                    // a stopped player clears the title
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        track = "";
                    }
                } else {
                    track = getString(R.string.no_track);
                }

                setTrackTitle(track);
            } else if (!"com.ixlerel.dev14664.app121395.broadcast.TRACK_CHANGED".equals(action)
                    && "com.ixlerel.dev14664.app121395.broadcast.ERROR".equals(action)) {
                // Error broadcasts replace the title with the error message when one is given.
                final String error = intent
                        .getStringExtra("com.ixlerel.dev14664.app121395.extra.ERROR_MESSAGE");

                // set error message in UI
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // OnClickListener interface
    // ////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View view) {
        // Dispatches by view id: play, pause and stop go to the service; previous and next go to
        // the service only while it plays this playlist and otherwise move the list selection;
        // shuffle and repeat change modes.
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }

            // have service replace playlist
            audioService.setPlaylist(this.playlist);
            // Play hands the playlist to the service and asks for the current index, or 0 when
            // there is no playlist.
            audioService.startPosition = 0;

            // start audio service with playlist start intent
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra(
                    "com.ixlerel.dev14664.app121395.extra.TRACK_INDEX",
                    this.playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra(
                    "com.ixlerel.dev14664.app121395.extra.PLAYER_TYPE", 0);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }

            // Pause and stop are sent without checking which playlist the service plays.
            Intent intent = new Intent(audioService.getPauseAction(), null,
                    this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }

            Intent intent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
            startService(intent);
        } else if (id == R.id.prev) {
            // While another list or nothing is playing, previous only moves this playlist's
            // current index and redraws rows.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audioplayer_1579254010_2fc2e27d4e_699a507115.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (id == R.id.next) {
            // Next advances the idle playlist with the MANUAL reason, as a user skip rather than
            // an end of track.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audioplayer_1579254010_2fc2e27d4e_699a507115.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // toggle shuffle mode OFF or ON
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new state in a
                // toast.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // get the current repeat mode and set the next mode
            Playlist.RepeatMode oldRepeat = getRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch (oldRepeat) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                default:
                    break;
            }
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // AsyncTasks
    // ////////////////////////////////////////////////////////////////////////////////////////

    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads the playlist and services through
         * it.
         */
        Audioplayer_1579254010_2fc2e27d4e_699a507115 activity;

        @Override
        protected final Object doInBackground(final Object[] arg0) {
            // Runs in the background and reconciles cache entries of every playlist track with the
            // files on disk and the player, returning whether any row changed; the loop stops
            // early when the task is cancelled.
            boolean refresh = false;
            final Playlist localPlaylist = activity.playlist;
            if (localPlaylist != null && activity.audioCacheService != null) {
                // read the latest cache settings
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                // Settings are read once per run, so a change during the loop applies from the
                // next run.
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // isPlaying tells whether the service plays this playlist; when it does not,
                    // the current item is AudioItem.empty() and isCurrent only matters together
                    // with isPlaying.
                    final boolean isPlaying = activity.playlist
                            .isSameAs(activity.audioService.getPlaylist());
                    final AudioItem current = isPlaying ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    final int listSize = activity.playlist.size();
                    for (int i = 0; i < listSize && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            final boolean isCurrent = item.matches(current);
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem info = activity.audioCacheService.getItem(uri);

                                // downloaded files that disappeared or are no longer wanted
                                if (info.downloaded) {
                                    // A downloaded entry loses its flag when caching is off or its
                                    // file is gone.
                                    if (!(cacheEnabled && isCachedFile(activity,
                                            info.filePath))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        refresh = true;
                                    }
                                } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An entry in the DOWNLOADED state without the flag is either
                                    // marked downloaded, when the file exists and caching is on,
                                    // or reset to NONE.
                                    if (cacheEnabled && isCachedFile(activity, info.filePath)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    refresh = true;
                                }
                                // resume queued downloads
                                CacheItem.CacheState status = info.state;
                                // Queued downloads resume only with auto-download on and only for
                                // remote, non-live tracks; rows still shown as playing or
                                // streaming that are not the current track become STOPPED.
                                if (autoDownloadEnabled && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote()
                                            && (!item.type.isLive())) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING
                                        || status == CacheItem.CacheState.STREAMING)
                                        && (!isPlaying || !isCurrent)) {
                                    // we are not playing this item anymore
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }
                            }
                            // make sure the current item is correctly represented in UI
                            if (isPlaying && isCurrent) {
                                // The current track's row is set to STREAMING, PLAYING or PAUSED
                                // to match the service.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService
                                                .setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // A current track that is neither playing nor paused, for
                                        // example preparing, keeps its status and does not count
                                        // as a change.
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                }
                                refresh = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the downloaded flags are reconciled, using the
                    // same rules as above.
                    final int listSize = activity.playlist.size();
                    for (int i = 0; i < listSize && !isCancelled(); ++i) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem info = activity.audioCacheService.getItem(uri);
                                if (info.downloaded) {
                                    if (cacheEnabled && isCachedFile(activity, info.filePath)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (info.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && isCachedFile(activity, info.filePath)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                refresh = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }
            return Boolean.valueOf(refresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // The adapter is redrawn only when the run was not cancelled and something changed.
            Boolean refresh = (Boolean) result;

            // need to update view to deal with changed items?
            if (!isCancelled() && refresh && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // Transport
    // ////////////////////////////////////////////////////////////////////////////////////////

    private void startRefreshAnimation() {
        // With the refresh item present its action view becomes the progress layout; otherwise
        // startProgressWhenReady asks onCreateOptionsMenu to start it once the item exists.
        final MenuItem item = this.refreshItem;
        if (item != null) {
            android.support.v4.view.MenuItemCompat.setActionView(item, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // Removes the progress view if the item exists and always clears the deferred request.
        final MenuItem item = this.refreshItem;
        if (item != null) {
            android.support.v4.view.MenuItemCompat.setActionView(item, (View) null);
        }
        startProgressWhenReady = false;
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // UI
    // ////////////////////////////////////////////////////////////////////////////////////////

    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick shows or hides the current time label, so the time blinks while playback is
        // paused; stopTimeBlink stops it and leaves the label visible.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays: a position of -1 shows 0:00, and
     * the runnable re-posts itself on the seek bar only while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int currentSeekPos = audioService.getPosition();
            if (currentSeekPos != -1) {
                seekBar.setProgress(currentSeekPos);
                setCurrentTimeText(TimeFormatter.format(currentSeekPos));
            } else {
                // ProgressBar clamps negative progress, so -1 shows as an empty bar.
                seekBar.setProgress(currentSeekPos);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Re-reads the seek bar and sets the whole playback area: with our playlist playing it takes
     * duration, position, title and button state from the service and starts progress polling;
     * otherwise everything is reset to 0:00, no_track and the play button.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service when the title view was reset, as after
                    // playTrackAt or onStop, or when no meaningful title is shown.
                    if ((titleView == null) || (statusText == null)
                            || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter
                                .format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 shows 0:00 as the total time.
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

                // seek when the user drags the bar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                        int progress, boolean fromUser) {
                        // Only user drags seek, and only while this playlist is the one playing;
                        // the time label follows the drag either way.
                        if (fromUser) {
                            if (audioService != null) {
                                if (Audioplayer_1579254010_2fc2e27d4e_699a507115.this.isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter
                                        .format(progress));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // make sure UI is in sync
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Not playing our playlist: the bar is disabled so it cannot seek another player's
                // track.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                // update the play icon in the list if it had one
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn to drop any playing icon.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks PlaylistManager to load the saved playlist file, rejecting a file older than
     * maxAgeMillis; the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        final Intent intent = new Intent(
                "com.ixlerel.dev14664.app121395.Audioplayer_1579254010_2fc2e27d4e_699a507115.PlaylistManager.action.LOAD",
                null, this, Audioplayer_1579254010_2fc2e27d4e_699a507115_PlaylistManager.class);
        intent.putExtra(
                "com.ixlerel.dev14664.app121395.PlaylistManager.extra.FILENAME",
                "Audioplayer_1579254010_2fc2e27d4e_699a507115_playlist.json");
        intent.putExtra(
                "com.ixlerel.dev14664.app121395.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        this.startService(intent);
    }

    private void savePlaylist() {
        final Intent intent = new Intent(
                "com.ixlerel.dev14664.app121395.Audioplayer_1579254010_2fc2e27d4e_699a507115.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1579254010_2fc2e27d4e_699a507115_PlaylistManager.class);
        intent.putExtra(
                "com.ixlerel.dev14664.app121395.PlaylistManager.extra.FILENAME",
                "Audioplayer_1579254010_2fc2e27d4e_699a507115_playlist.json");
        // The playlist is handed over through PlaylistManager's static setter before the SAVE
        // request starts.
        Audioplayer_1579254010_2fc2e27d4e_699a507115_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Shows pause while our playlist is playing and play otherwise, so exactly one of the two is
     * visible whenever both views exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleButton(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            // SHUFFLE keeps the current icon and takes the accent colour; SEQUENTIAL and any other
            // value reset the shuffle icon in the inactive colour.
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default: {
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateRepeatButton(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            // OFF shows the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one
            // icon and ALL_TRACKS the plain icon, both in the accent colour.
            switch (mode) {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default: {
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Reuses one Toast so quick repeated taps replace the text instead of queueing messages; null
     * or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text == null || text.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Both time setters look the label up once and cache it; nothing happens if the layout lacks
     * it.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the title is still saved in
        // instance state.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void stopTimeBlink() {
        // Stops the blinker only once the label is known and forces it visible, so blinking never
        // ends with the time hidden.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Used on Stopped; resets progress and the current time but leaves the total time.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // refresh shuffle and repeat indicators
    private void bindPlaylistViews() {
        // Both indicators follow the stored modes read through the getters.
        updateShuffleButton(getShuffleMode());
        updateRepeatButton(getRepeatMode());
    }

    // keeps the current track position when the service playlist is replaced
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Installs a new playlist in the service while keeping the service's current track. If the
        // service list is not equal to ours but describes the same list as the new one, the track
        // index is recovered: the service index when its item matches the service's current item,
        // else a search of the new list by item and then by URI. For example, a track playing at
        // index 3 that sits at 5 after expansion makes index 5 current.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    // A service playing an unrelated playlist is left untouched.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) leaves the new list's current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state so the rows show it
                // correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached also when the service had no playlist, which then simply receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True only with a cache service, a non-empty path and an existing file at the path the cache
     * service resolves; called from the sync task's background thread.
     */
    private static boolean isCachedFile(Audioplayer_1579254010_2fc2e27d4e_699a507115 activity,
                                        String path) {
        return activity.audioCacheService != null && path != null && path.length() > 0
                && new File(activity.audioCacheService.getPath(path)).exists();
    }

    /**
     * Fills the dialog fields from a fetch result: a real result adds its description under the
     * title after a blank line and builds five lines of stream status, listeners, peak, maximum
     * and bitrate; no result gives just the title and no stream section.
     */
    private static void showTrackInfoData(Audioplayer_1579254010_2fc2e27d4e_699a507115 activity,
                                          AudioItem item, DownloadResult response) {
        // DownloadResult.empty() is compared by reference, so only that exact object counts as
        // empty.
        if (response != null && response != DownloadResult.empty()) {
            String newline = System.getProperty("line.separator");
            if (response.getDescription().length() > 0) {
                activity.trackInfoTitle = item.title + newline + newline + response.getDescription();
            } else {
                activity.trackInfoTitle = item.title;
            }
            activity.trackInfoShoutcast = new StringBuilder()
                    .append(activity.getString(response.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(activity.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(response.currentListeners),
                            Integer.valueOf(response.uniqueListeners))).append(newline)
                    .append(activity.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(response.peakListeners))).append(newline)
                    .append(activity.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(response.maxListeners))).append(newline)
                    .append(activity.getString(R.string.metadata_bitrate,
                            Integer.valueOf(response.bitrate))).toString();
        } else {
            activity.trackInfoTitle = item.title;
            activity.trackInfoShoutcast = "";
        }
        // Artist, album and year are always cleared here, so the dialog hides those sections; the
        // description comes from the track itself.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.description;
    }
}
