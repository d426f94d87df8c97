/*
 * Robolectric tests that drive AudioService the way a screen or notification would: each start
 * command carries an action intent with extras, and a receiver on the LocalBroadcastManager
 * collects the state, text, position, track and error broadcasts the service sends back. setUp
 * runs before every test and resets the broadcast singleton, fixes shadow media durations,
 * registers the collecting receiver and creates the service. send pushes one command and then runs
 * the main looper, so the prepare step and its broadcasts have landed in `received` before the
 * test asserts. states() drains that list, so each check sees only what happened since the
 * previous call.
 */
package com.ixlerel.dev14664.app121395;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Every action, extra and broadcast name is built from this prefix, e.g. P +
     * "broadcast.ERROR".
     */
    private static final String P = "com.ixlerel.dev14664.app121395.";
    /**
     * Asset folder that the playlist helper sets; the screen test opens track_1.wav from this same
     * folder.
     */
    private static final String FOLDER = "Audioplayer_1579254010_2fc2e27d4e_699a507115/playlist_0";
    private static final String ASSET = "track_1.wav";
    /**
     * Loopback URL; the media info provider below keys the 20 s duration on it.
     */
    private static final String URL_B = "http://127.0.0.1/b.mp3";

    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    /** What a screen's AudioServiceReceiver gets. */
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        // Clearing the singleton makes getInstance build a fresh manager for this test's
        // application, instead of reusing the previous test's instance and its receivers.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        app = RuntimeEnvironment.getApplication();
        // the asset opens as a file descriptor: 10 s; URL_B: 20 s
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                source.equals(DataSource.toDataSource(URL_B)) ? 20000 : 10000, 0));
        // The filter also needs CATEGORY_DEFAULT, because an intent that carries a category the
        // filter lacks does not match it.
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        filter.addAction(P + "broadcast.TRACK_CHANGED");
        filter.addAction(P + "broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // create() runs only onCreate and sends no start command, so the service stays stopped
        // until the first send.
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
    }

    /** A playlist as a PlaylistManager builds it; "track_1.wav" is a bundled asset. */
    private static Playlist playlist(String id, String... uris) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Playlist");
        builder.folder = FOLDER;
        String[] titles = new String[uris.length];
        String[] types = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            titles[i] = "Title of " + uris[i];
            // The type chooses how the service opens a track: http URIs are "remote" and are
            // streamed (isStreaming is true for URL_B), and everything else is an asset.
            types[i] = uris[i].startsWith("http") ? "remote" : "asset";
        }
        return builder.addTracks(uris, titles, titles, types).build();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A trackIndex below zero sends no extras, as for pause, next or stop; play commands carry the
     * index and player type 0.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
            intent.putExtra(P + "extra.PLAYER_TYPE", 0);
        }
        controller.withIntent(intent).startCommand(0, 1);
        idle();
    }

    /** The states, in order, that the screen was told since the last call. */
    private String states() {
        // Joins the STATE extra of each STATE_CHANGED broadcast, e.g. "Preparing,Playing";
        // clearing the list afterwards makes the next call start empty.
        StringBuilder sb = new StringBuilder();
        for (Intent intent : received) {
            if ((P + "broadcast.STATE_CHANGED").equals(intent.getAction())) {
                sb.append(sb.length() == 0 ? "" : ",").append(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        received.clear();
        return sb.toString();
    }

    /**
     * Returns the latest broadcast with that action, or null; unlike states() it leaves the list
     * untouched.
     */
    private Intent lastReceived(String action) {
        Intent found = null;
        for (Intent intent : received) {
            if ((P + "broadcast." + action).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void playsATwoTrackPlaylistAsTheScreenDrivesIt() {
        Intent bind = new Intent(P + "audio.action.START", null, app, AudioService.class);
        bind.putExtra(P + "extra.PLAYER_TYPE", 0);
        // The binder returned for a START intent hands back this same service instance.
        assertSame(service, ((ServiceBinder) service.onBind(bind)).serviceRef.get());
        Playlist playlist = playlist("list", ASSET, URL_B);
        service.setPlaylist(playlist);
        // With autoStart off the service stays stopped until the PLAY command, and getDuration
        // reports -1 while there is no track.
        service.startPosition = 0;
        service.setAutoStart(false);
        assertTrue(service.isStopped());
        assertEquals(-1, service.getDuration());

        // Playing track 0 broadcasts its title and a track change, then moves through Preparing to
        // Playing once the looper idles.
        send(service.getPlayAction(), 0);
        assertEquals(P + "audio.action.PLAY", service.getPlayAction());
        assertEquals("Title of " + ASSET,
                lastReceived("NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertTrue(lastReceived("TRACK_CHANGED") != null);
        assertEquals("Preparing,Playing", states());
        assertTrue(service.isPlaying() && service.hasTrack());
        assertFalse(service.isStreaming());
        assertEquals(10000, service.getDuration());
        assertEquals(ASSET, service.getCurrentItem().uri);
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);

        // Advancing the clock 3000 ms moves the shadow player to at least 3000; the second PLAY
        // then resumes from pausedAt rather than restarting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        send(service.getPauseAction(), -1);
        assertEquals("Paused", states());
        int pausedAt = service.getPosition();
        assertTrue(pausedAt >= 3000);
        send(service.getPlayAction(), 0);
        assertEquals("Playing", states());
        assertEquals(pausedAt, service.getPosition());

        // NEXT goes to index 1, the http track, so the service now streams and reports the 20000
        // ms duration.
        send(service.getNextAction(), -1);
        assertEquals("Preparing,Playing", states());
        assertEquals(URL_B, service.getCurrentItem().uri);
        assertTrue(service.isStreaming());
        assertEquals("Title of " + URL_B, service.getNowPlayingText());
        assertEquals(20000, service.getDuration());

        // seekTo is called directly, not through a command; the POSITION_CHANGED broadcast carries
        // 5000 in SEEK_POSITION.
        service.seekTo(5000);
        idle();
        assertEquals(5000, lastReceived("POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
        assertEquals(5000, service.getPosition());

        send(service.getPreviousAction(), -1);
        assertEquals(ASSET, service.getCurrentItem().uri);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("Preparing,Playing", states());

        // STOP sends a single Stopped state and drops the track, so the position reads -1.
        send(service.getStopAction(), -1);
        assertEquals("Stopped", states());
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
    }

    /**
     * Each call installs a fresh two-track playlist (10 s asset, 20 s stream), plays the given
     * track and drains the states. It then advances 20001 ms, which outlasts either track, and
     * returns the current index, or -1 if playback stopped.
     */
    private int trackAfterCompletion(Playlist.RepeatMode mode, int track) {
        service.setPlaylist(playlist("list", ASSET, URL_B));
        service.setRepeatMode(mode);
        send(service.getPlayAction(), track);
        states();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20001));
        return service.isStopped() ? -1 : service.getPlaylist().getCurrentIndex();
    }

    @Test
    public void completionAdvancesByTheRepeatMode() {
        // OFF from track 0: the asset ends at 10 s and track 1 is still playing at 20001 ms, so 1.
        // OFF from track 1: the last track ends with nothing after it, so -1 and a lone "Stopped".
        assertEquals(1, trackAfterCompletion(Playlist.RepeatMode.OFF, 0));
        assertEquals(-1, trackAfterCompletion(Playlist.RepeatMode.OFF, 1));
        assertEquals("Stopped", states());
        // ONE_TRACK restarts track 1, which shows as a new Preparing,Playing; ALL_TRACKS wraps
        // from the last track to 0.
        assertEquals(1, trackAfterCompletion(Playlist.RepeatMode.ONE_TRACK, 1));
        assertEquals("Preparing,Playing", states());
        assertEquals(0, trackAfterCompletion(Playlist.RepeatMode.ALL_TRACKS, 1));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }

    @Test
    public void anUnplayableTrackEndsInAnErrorBroadcast() {
        // a bundled track that is missing, and a stream the player fails on
        String bad = "http://127.0.0.1/bad.mp3";
        // Every source gets a 10 s clip with an error at 1000 ms, so the 2000 ms idle below passes
        // the error point for each track.
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(10000, 0);
        failing.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> failing);
        service.setPlaylist(playlist("list", "missing.wav", bad));
        for (int track = 0; track < 2; track++) {
            send(service.getPlayAction(), track);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
            // Both the error broadcast and the toast read "Unable to play " plus the track title,
            // and the service ends stopped.
            String message = "Unable to play Title of " + service.getCurrentItem().uri;
            assertEquals(message, lastReceived("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
            assertTrue(service.isStopped());
            assertEquals(message, ShadowToast.getTextOfLatestToast());
            // Clearing the list keeps the next round's lastReceived from finding this round's
            // error.
            received.clear();
        }
    }

    @Test
    public void noisyAudioPausesAPlayingService() {
        service.setPlaylist(playlist("list", ASSET));
        send(service.getPlayAction(), 0);
        // The system noisy-audio broadcast makes the service start itself with the PAUSE action.
        // Robolectric only records that start, so the test runs the command itself.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        Intent pause = shadowOf(app).getNextStartedService();
        assertEquals(service.getPauseAction(), pause.getAction());
        controller.withIntent(pause).startCommand(0, 2);
        assertTrue(service.isPaused());
    }

    /** The PLAY intent of a screen's notification or download, for track 1 of playlist "list". */
    private void playWithLoadIntent(Intent load) {
        // Builds a PLAY command as a notification would send it: track 1 of playlist "list", a
        // title to show, the manager's action prefix, and a PendingIntent that loads the playlist.
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYLIST_ID", "list");
        play.putExtra(P + "extra.TITLE", "Track B");
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX",
                Audioplayer_1579254010_2fc2e27d4e_699a507115_PlaylistManager.getActionPrefix());
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(play).startCommand(0, 1);
        idle();
    }

    @Test
    public void aPlayIntentWithoutScreenLoadsThePlaylistThenPlays() {
        playWithLoadIntent(new Intent("load", null, app, AudioService.class));
        // With no playlist, the service fires the load intent and shows the title extra while it
        // waits.
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        assertEquals("Track B", service.getNowPlayingText());
        assertNull(service.getPlaylist());

        // A loaded playlist with another id is ignored; the one with the awaited id is adopted,
        // and its track 1 (URL_B) plays.
        AudioService.notifyPlaylistLoaded(playlist("other", ASSET));
        idle();
        assertNull(service.getPlaylist());
        AudioService.notifyPlaylistLoaded(playlist("list", ASSET, URL_B));
        idle();
        assertTrue(service.isPlaying());
        assertEquals(URL_B, service.getCurrentItem().uri);
    }

    @Test
    public void aPlaylistItsManagerCannotLoadEndsTheWaitWithAnError() {
        playWithLoadIntent(Audioplayer_1579254010_2fc2e27d4e_699a507115_PlaylistManager
                .createLoadIntent(app, "missing_playlist.json"));
        // The recorded load is run through ScreenTestHost, so the manager really tries the missing
        // file; its failure ends as an error broadcast, a toast and a stopped service.
        Intent load = shadowOf(app).getNextStartedService();
        ScreenTestHost.startIntentService(load.getComponent().getClassName(), load);
        idle();
        String message = "Unable to load the playlist";
        assertEquals(message, lastReceived("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isStopped());
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPlaylistHandedOverByAScreenEndsTheWaitForALoad() {
        playWithLoadIntent(new Intent("load", null, app, AudioService.class));
        Playlist chosen = playlist("other", ASSET);
        // A playlist set directly during the wait takes precedence: the later load of "list"
        // neither replaces it nor starts playback.
        service.setPlaylist(chosen);
        AudioService.notifyPlaylistLoaded(playlist("list", ASSET, URL_B));
        idle();
        assertSame(chosen, service.getPlaylist());
        assertFalse(service.isPlaying());
    }

    @Test
    public void aReloadedPlaylistKeepsTheCurrentTrack() {
        service.setPlaylist(playlist("list", ASSET, URL_B));
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 1);
        // The reload has the same id but reversed order; the playing URL_B is now at index 0, and
        // the repeat mode carries over.
        Playlist reloaded = playlist("list", URL_B, ASSET);
        AudioService.notifyPlaylistExpanded(reloaded);
        idle();
        assertSame(reloaded, service.getPlaylist());
        assertEquals(0, reloaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, reloaded.repeatMode);
        assertTrue(service.isPlaying());

        // A reload with no tracks is ignored, and the previous playlist stays.
        AudioService.notifyPlaylistExpanded(playlist("list"));
        idle();
        assertSame(reloaded, service.getPlaylist());
    }
}
