/*
 * Plays the tracks of a Playlist with one MediaPlayer at a time, driven by action intents through
 * onStartCommand and by bound clients through the public getters and setters. Every state change
 * goes through setState, which copies the state into the playlist, shows or removes the foreground
 * notification and sends STATE_CHANGED as a local broadcast. A PLAY for a playlist the service
 * does not hold sends that playlist's load PendingIntent and waits. PlaylistManager worker threads
 * hand loaded or expanded playlists to the static notify methods, which post them to the main
 * thread through the running instance. takePlaylist then either starts the awaited playlist or
 * swaps in a newer copy of the current one.
 */
package com.ixlerel.dev14664.app121395;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

/**
 * Plays the current playlist with a MediaPlayer and reports its state to the
 * screens through local broadcasts.
 */
public class AudioService extends Service {

    /**
     * Preparing covers the time between prepareAsync and onPrepared; hasTrack counts only Playing
     * and Paused as having a usable player.
     */
    public enum PlaybackState { Preparing, Stopped, Playing, Paused }

    /**
     * Actions, extras and broadcasts all share this prefix, so senders and receivers must use
     * these exact strings.
     */
    private static final String PREFIX = "com.ixlerel.dev14664.app121395.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * A single id is used for every startForeground call, so each state change replaces the one
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running service, for the PlaylistManagers' worker threads. */
    private static volatile AudioService instance;

    /** Start offset in ms for the next track that gets prepared. */
    public int startPosition;

    /**
     * Worker threads post playlists here, and error toasts are posted here too, so this work runs
     * on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private AudioIntentReceiver noisyReceiver;
    /**
     * Null when no track is loaded; each track gets a new MediaPlayer, and releasePlayer drops the
     * old one.
     */
    private MediaPlayer player;
    // read by the screens' background tasks too
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    /**
     * Never null: setNowPlayingText turns null into an empty string.
     */
    private String nowPlayingText = "";
    private boolean autoStart;
    /**
     * Kept from the last PLAY intent that carried it and echoed in every STATE_CHANGED broadcast.
     */
    private int playerType;
    /** Id of the playlist a PLAY intent waits for, and the track to play then. */
    private String pendingPlaylistId;
    /**
     * A value of -1 means no track was asked for, and takePlaylist then plays track 0.
     */
    private int pendingTrackIndex;
    /** Hears the manager of the awaited playlist fail to load it. */
    private final BroadcastReceiver loadFailedReceiver = new BroadcastReceiver() {
        // Registered only when the PLAY intent named a manager prefix; endWait unregisters it.
        @Override
        public void onReceive(Context context, Intent intent) {
            endWait();
            error(getString(R.string.audio_error_playlist_not_loaded));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        noisyReceiver = new AudioIntentReceiver();
        registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        // Set last, so a worker thread that sees the instance also finds its broadcast manager
        // ready.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so worker threads stop posting playlists to a service that is shutting
        // down.
        instance = null;
        endWait();
        unregisterReceiver(noisyReceiver);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or an unknown action, does nothing apart from returning the flag.
        final String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // If the extra is missing, the previous player type is kept.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE acts only while Playing; during Preparing, or when already Paused, it is
            // ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // PREVIOUS always restarts a track, even when moveToPrevious leaves the index
                // unchanged; playTrack stops the service if the index is invalid.
                playlist.moveToPrevious();
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // NEXT plays only when advance allows it; otherwise nothing changes, whereas the end
            // of a track stops the service.
            if (playlist != null && playlist.advance(Playlist.PlaylistAdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        // The service is not recreated after the system kills it; a new PLAY intent is needed.
        return START_NOT_STICKY;
    }

    private void play(Intent intent) {
        // a new PLAY replaces any wait for a playlist
        endWait();
        // -1 means play the playlist's current track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        final String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // The service waits only when both the id and the load intent are given and the held
        // playlist has another id. For example, holding playlist "a", a PLAY for "b" waits, while
        // a PLAY for "a" plays at once.
        if (id != null && loadIntent != null && (playlist == null || !id.equals(playlist.id))) {
            // no screen gave us this playlist: have its manager load it, play it when it arrives
            pendingPlaylistId = id;
            pendingTrackIndex = index;
            final String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
            if (managerPrefix != null) {
                IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
                filter.addAction(managerPrefix + "broadcast.ERROR");
                // The manager adds the DEFAULT category to its broadcasts, so the filter must
                // declare it for them to match.
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastManager.registerReceiver(loadFailedReceiver, filter);
            }
            final String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                // The title is shown while the playlist loads.
                setNowPlayingText(title);
            }
            try {
                // Playback starts later, in takePlaylist, once the manager delivers a playlist
                // with the awaited id.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                endWait();
                error(getString(R.string.audio_error_playlist_not_loaded));
            }
            return;
        }
        // With no playlist held and none to load, the PLAY is dropped.
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            // For example, a current index of -1 becomes 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // Only a prepared track is resumed: during Preparing, hasTrack is false, so the same track
        // is prepared again from the start. A Playing track is left as it is.
        if (hasTrack() && AudioItem.isSame(playlist.getItem(index), currentItem)) {
            // the same track: resume it
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        playTrack(index);
    }

    private void playTrack(int index) {
        // An invalid index stops playback and the whole service.
        if (playlist == null || !playlist.isValidIndex(index)) {
            stop();
            return;
        }
        releasePlayer();
        playlist.setCurrentIndex(index);
        final AudioItem item = playlist.getItem(index);
        currentItem = item;
        // Sent before preparing, so screens see the new currentItem while the state is still the
        // old one.
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        // Falls back to the uri when the title is null or empty.
        setNowPlayingText(item.title != null && item.title.length() != 0 ? item.title : item.uri);
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The offset is used once and then reset, so later tracks start at 0. For example,
                // 30000 seeks to 30 s, and the next track starts from the beginning.
                if (startPosition > 0) {
                    mp.seekTo(startPosition);
                    startPosition = 0;
                }
                // start follows seekTo without waiting; the end of the seek is reported through
                // onSeekComplete.
                mp.start();
                setState(PlaybackState.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onTrackCompleted();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                error(getString(R.string.audio_error_playing, nowPlayingText));
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener. error has already released this player.
                return true;
            }
        });
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
                intent.putExtra(PREFIX + "extra.SEEK_POSITION", mp.getCurrentPosition());
                broadcast(intent);
            }
        });
        try {
            if (item.isAsset()) {
                // For example, folder "music" and uri "a.mp3" open the asset "music/a.mp3"; with
                // no folder, the uri is used alone.
                final String path = playlist.folder != null ? playlist.folder + "/" + item.uri : item.uri;
                final AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The descriptor is closed once setDataSource has returned; the player keeps
                    // its own reference.
                    afd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Preparing is set before prepareAsync, so the notification appears while a stream
            // buffers.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (Exception e) {
            // A missing asset, a bad uri or any other setup failure reports an error and leaves
            // the state Stopped.
            error(getString(R.string.audio_error_playing, nowPlayingText));
        }
    }

    /** Moves on after a track ended, by the playlist's repeat and shuffle rules. */
    private void onTrackCompleted() {
        // advance with COMPLETED lets the playlist apply its repeat and shuffle modes; false means
        // the list has ended.
        if (playlist != null && playlist.advance(Playlist.PlaylistAdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    /**
     * The order matters: end any wait, free the player, remove the notification through Stopped,
     * then end the service.
     */
    private void stop() {
        endWait();
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /**
     * Unlike stop, error neither ends a wait nor calls stopSelf; it only releases the player,
     * reports Stopped and shows a toast.
     */
    private void error(String message) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcast(intent);
        handler.post(new ShowMessageRunnable(this, message));
    }

    /** Ends the wait for a playlist and stops listening to its manager. */
    private void endWait() {
        // After this, a playlist arriving with that id is treated only as a newer copy of the
        // current one.
        pendingPlaylistId = null;
        broadcastManager.unregisterReceiver(loadFailedReceiver);
    }

    void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The copy lets any holder of the playlist read the state without asking the service.
            playlist.playbackState = newState;
        }
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            // Each call rebuilds the notification, so its title follows nowPlayingText.
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(intent);
    }

    /** The ongoing notification of a service that plays; it opens the app. */
    private Notification buildNotification() {
        // Android 8 and later need a channel before the notification can be posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            launch.putExtra("fromNotification", true);
            // FLAG_UPDATE_CURRENT replaces the extras of an earlier PendingIntent with the same
            // request code.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries DEFAULT, matching receivers whose filters declare it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** Called by a PlaylistManager's worker thread after a fresh file load. */
    static void notifyPlaylistLoaded(Playlist loaded) {
        takePlaylistLater(loaded);
    }

    /** Called by a PlaylistManager's worker thread with the playlist it expanded. */
    static void notifyPlaylistExpanded(Playlist expanded) {
        // Loaded and expanded playlists take the same path.
        takePlaylistLater(expanded);
    }

    private static void takePlaylistLater(final Playlist newPlaylist) {
        // The volatile field is read once, so a concurrent onDestroy cannot null it between the
        // check and the post.
        final AudioService service = instance;
        // an empty playlist has nothing to take from it
        if (service != null && newPlaylist != null && newPlaylist.id != null && newPlaylist.size() > 0) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main thread, like the other code that changes the playlist.
                    service.takePlaylist(newPlaylist);
                }
            });
        }
    }

    /** Takes a newer copy of the playlist it plays or waits for, keeping the current track. */
    private void takePlaylist(Playlist newPlaylist) {
        if (newPlaylist.id.equals(pendingPlaylistId)) {
            // setPlaylist ends the wait and may already start the current track through
            // startIfAuto; playTrack then replaces it with the awaited index.
            setPlaylist(newPlaylist);
            playTrack(pendingTrackIndex >= 0 ? pendingTrackIndex : 0);
        } else if (playlist != null && newPlaylist != playlist && newPlaylist.id.equals(playlist.id)) {
            if (currentItem != null) {
                // The current track is found by item first, then by uri. For example, if tracks
                // were inserted before it, index 3 may become 5. If neither is found, the copy's
                // own index stays.
                int index = newPlaylist.indexOf(currentItem);
                if (index == -1) {
                    index = newPlaylist.indexOfUri(currentItem.uri);
                }
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The copy comes from a file or resources, so the user's repeat and shuffle choices
            // are carried over.
            newPlaylist.repeatMode = playlist.repeatMode;
            newPlaylist.shuffleMode = playlist.shuffleMode;
            setPlaylist(newPlaylist);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist newPlaylist) {
        endWait();
        playlist = newPlaylist;
        if (newPlaylist != null) {
            // The new playlist takes on the service's current state.
            newPlaylist.playbackState = state;
        }
        startIfAuto();
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
        startIfAuto();
    }

    private void startIfAuto() {
        // Auto start begins playback only when stopped and the playlist has at least one track.
        if (autoStart && isStopped() && playlist != null && playlist.size() > 0) {
            playTrack(Math.max(playlist.getCurrentIndex(), 0));
        }
    }

    public PlaybackState getState() {
        return state;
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

    /** Playing from the network. */
    public boolean isStreaming() {
        // Playing implies that playTrack has already set currentItem.
        return isPlaying() && !currentItem.isAsset();
    }

    /** A track is prepared: duration, position and title are valid. */
    public boolean hasTrack() {
        // Preparing is excluded because the player cannot report position or duration before
        // onPrepared.
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getPosition() {
        // -1 means no track is ready.
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int ms) {
        if (hasTrack()) {
            // A seek without a prepared track is ignored; a completed seek is reported as
            // POSITION_CHANGED.
            player.seekTo(ms);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // The mode is stored on the playlist and is not kept when no playlist is held.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, the defaults are OFF and SEQUENTIAL.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Clients get the action strings from these getters, since the constants are package-private.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Carries a message to the main thread so the toast is shown there.
     */
    static final class ShowMessageRunnable implements Runnable {

        final AudioService service;
        final String message;

        ShowMessageRunnable(AudioService audioService, String message) {
            service = audioService;
            this.message = message;
        }

        @Override
        public final void run() {
            service.showMessage(message);
        }
    }
}
