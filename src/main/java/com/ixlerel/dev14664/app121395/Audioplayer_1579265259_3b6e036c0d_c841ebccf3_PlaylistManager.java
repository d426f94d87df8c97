/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued request at a
 * time, and reports each outcome as a local broadcast. A load fills the static currentPlaylist,
 * and expand and save read from it, so they depend on an earlier load or on setCurrentPlaylist.
 * Progress goes through updateStatus into a field and into shared preferences, where the static
 * is* helpers let other components read it. Cancel arrives in onStartCommand on the main thread,
 * which sets volatile flags that the worker checks after each long step.
 */
package com.ixlerel.dev14664.app121395;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1579265259_3b6e036c0d_c841ebccf3_PlaylistManager extends IntentService {

    /**
     * Shared by every action and broadcast name, and returned by getActionPrefix so other classes
     * can build matching names.
     */
    private static final String ACTION_PREFIX = "com.ixlerel.dev14664.app121395.Audioplayer_1579265259_3b6e036c0d_c841ebccf3.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.ixlerel.dev14664.app121395.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RESOURCE_ID = "com.ixlerel.dev14664.app121395.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RESOURCE_ID = "com.ixlerel.dev14664.app121395.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.ixlerel.dev14664.app121395.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.ixlerel.dev14664.app121395.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.ixlerel.dev14664.app121395.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev14664.app121395.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev14664.app121395.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Read by ACTION_LOAD with a default of one day; a value of zero or less turns the staleness
     * check in loadPlaylist off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECONDS = "com.ixlerel.dev14664.app121395.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String PREFERENCES_NAME = "com.ixlerel.dev14664.app121395.Audioplayer_1579265259_3b6e036c0d_c841ebccf3.PlaylistManager";

    /**
     * The file being loaded or saved. It is volatile because onStartCommand and onDestroy force
     * its state to CANCELLED from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by ACTION_CANCEL and cleared nowhere in this class, so load and expand requests handled
     * later by the same instance also report cancellation.
     */
    private volatile boolean cancelRequested;
    /**
     * Mirrors the value last written by updateStatus; error and not-loaded broadcasts send its
     * name as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives each service instance; it is the source for ACTION_EXPAND and
     * ACTION_SAVE and is replaced only on a successful load or expansion.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1579265259_3b6e036c0d_c841ebccf3_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audioplayer_1579265259_3b6e036c0d_c841ebccf3_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1579265259_3b6e036c0d_c841ebccf3_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needs a Context, so it is set here rather than in a field initializer; every broadcast
        // helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Work is force-cancelled on teardown unless the status is SAVING, so a save in progress
        // is left to finish writing.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
            playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED; // force cancel
        }
        if (playlistExpander != null && (playlistExpander.isPreparing() || playlistExpander.isBuilding())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here because onStartCommand runs on the main thread at once, while
            // onHandleIntent would only see the cancel after the queued work before it.
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED; // force cancel
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The super call queues the intent, cancel included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A missing or empty name sets ERROR_LOADING and skips loading, so the error
                // broadcast carries no filename.
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                    // Checked after loading because a cancel can arrive while it runs;
                    // cancellation wins over any playlist that was produced.
                    if (cancelRequested || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist becomes the source for later expand and save
                                // requests.
                                currentPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // Status here is what loadPlaylist left, such as STALE, NOT_FOUND or
                            // ERROR_LOADING; a failed or cancelled file read leaves it at LOADING.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // Taken once, so a later setCurrentPlaylist does not change the source during this
                // expansion.
                Playlist sourcePlaylist = currentPlaylist;
                String sourcePlaylistId = null;
                int filesResId, titlesResId, descsResId, trackTypesResId;
                filesResId = titlesResId = descsResId = trackTypesResId = 0;
                String filename = null;
                boolean saveAfterExpanding = false;
                if (sourcePlaylist != null) {
                    sourcePlaylistId = sourcePlaylist.id;
                    // Each of the four ids must name a string-array resource; 0 is the value used
                    // when an extra is absent.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                    descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check because "".equals(null) is false, so
                    // savePlaylist later rejects it and reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                // A cancel that arrived before expansion stops it here, before any resource arrays
                // are read.
                if (cancelRequested) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder takes the id and title directly, and the other metadata is
                        // copied from the source before the tracks are added.
                        playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                        if (playlistExpander != null) {
                            String[] playlistFiles = resources.getStringArray(filesResId);
                            String[] trackTitles = resources.getStringArray(titlesResId);
                            String[] trackDescs = resources.getStringArray(descsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.subtitle = sourcePlaylist.subtitle;
                            playlistExpander.author = sourcePlaylist.author;
                            playlistExpander.description = sourcePlaylist.description;
                            playlistExpander.artworkUrl = sourcePlaylist.artworkUrl;
                            // The four arrays go to the builder in one call, and build() returns
                            // the expanded playlist.
                            expandedPlaylist = playlistExpander.addTracks(playlistFiles, trackTitles, trackDescs, trackTypes).build();
                        }
                    }
                }
                // Checked after building because onStartCommand or onDestroy can cancel the
                // builder while it runs.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                } else {
                    if (expandedPlaylist != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast, and currentPlaylist is
                        // replaced so a later save writes the expanded version.
                        AudioService.notifyPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after the expanded broadcast, so a save failure arrives as
                        // a separate error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and is fresh. With maxAge 86400000 and a
     * timestamp two days old, age is 172800000, which is greater than maxAge, so the status
     * becomes STALE and null is returned; a timestamp in the future gives a negative age and is
     * also stale.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Read before loading, so the time spent reading the file is not counted in the
                // age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A cancelled or failed read falls through with null and leaves the status
                // unchanged.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = now - playlistFile.timestamp;
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.toPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.notifyPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its parent IOException so a missing file
                // gets its own NOT_FOUND status.
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist as a PlaylistFile under the given name. Success sets SAVED and sends the
     * saved broadcast; a null playlist, a null or empty name, or an IOException sets ERROR_SAVING
     * and sends an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);
            // Replacing playlistFile lets onDestroy and a cancel reach the file being written.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                success = true;
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!success) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first so broadcasts sent right after report the new status, even before the
     * preference write completes.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus("STATUS", newStatus);
    }

    /**
     * commit() writes synchronously, so once it returns, readStatus in another component sees the
     * stored enum name.
     */
    private void persistStatus(String name, PlaylistStatus newStatus) {
        final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored; otherwise maps the stored name back to its
     * enum constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Reads the persisted value, which can differ from a service instance's in-memory field.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets max age to 0, so the load accepts a saved playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1579265259_3b6e036c0d_c841ebccf3_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Status is always attached, while filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

}
