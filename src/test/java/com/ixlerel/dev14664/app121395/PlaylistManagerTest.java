/*
 * Drives the five playlist managers through the same intents and broadcasts the screens use. The
 * run helpers call each IntentService's onHandleIntent directly on the test thread. They then
 * drain the main looper so that local broadcasts are delivered to a receiver registered by listen,
 * and return just the last part of each action name. Most tests expand a template playlist into
 * tracks and save it. They then load the saved file and compare it with the expanded one, and
 * check the status each manager records. Other tests cover stale and missing files, cancelling a
 * load, and playback that waits for the manager's load.
 */
package com.ixlerel.dev14664.app121395;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** The five playlist managers, started with the intents the screens start them with. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Package prefix used to build every action, extra key and playlist id below.
     */
    private static final String P = "com.ixlerel.dev14664.app121395.";
    /**
     * Prefix of every extra key a manager reads or sends, such as X + "FILENAME".
     */
    private static final String X = P + "PlaylistManager.extra.";
    /**
     * A1 to A3 serve both as owner names in actions and as prefixes of resource-array names.
     */
    private static final String A1 = "Audioplayer_1579254010_2fc2e27d4e_699a507115";
    private static final String A2 = "Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec";
    private static final String A3 = "Audioplayer_1579264913_73f5173e90_540214d030";
    /**
     * M3634 and M5259 are owner names only: their managers are given the arrays and templates of
     * A2 and A1.
     */
    private static final String M3634 = "Audioplayer_1579263634_ebd267b4ed_e3e1521d1c";
    private static final String M5259 = "Audioplayer_1579265259_3b6e036c0d_c841ebccf3";
    /**
     * A saved playlist file is named owner + FILE.
     */
    private static final String FILE = "_playlist.json";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. This is used as a maximum age that a file saved moments
     * earlier is well within.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private Application app;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // The broadcast manager keeps its instance in a static field. Clearing it stops a test
        // from reusing an instance, and the receivers on it, left bound to an earlier test's
        // application.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        app = RuntimeEnvironment.getApplication();
    }

    /** Listens to a manager's five broadcasts, as the screens register for them. */
    private void listen(String owner) {
        IntentFilter filter = new IntentFilter();
        // Each action name has the form P + owner + ".PlaylistManager.broadcast." + name.
        for (String b : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR")) {
            filter.addAction(P + owner + ".PlaylistManager.broadcast." + b);
        }
        // An intent matches only if each of its categories is in the filter, so adding DEFAULT
        // lets broadcasts that carry that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Runs a started intent on the manager's worker; returns the broadcasts it sent (last name part). */
    private List<String> run(IntentService service, Intent intent) {
        // Cleared first so the returned names and broadcasts.get(0) refer only to this intent.
        broadcasts.clear();
        // onHandleIntent is protected and normally runs on the service's worker thread. Calling it
        // through reflection makes the work finish before the next line runs.
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, intent));
        // Local broadcasts are delivered through a main-looper handler, so they reach the receiver
        // only when the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent b : broadcasts) {
            // Keeps the text after the last dot: "...broadcast.PLAYLIST_SAVED" gives
            // "PLAYLIST_SAVED".
            names.add(b.getAction().substring(b.getAction().lastIndexOf('.') + 1));
        }
        return names;
    }

    private List<String> run(Class<? extends IntentService> cls, Intent intent) {
        // Builds and creates a new service for the intent, then handles the intent as above.
        return run(Robolectric.buildIntentService(cls, intent).create().get(), intent);
    }

    /** The template playlist a screen hands to its manager before EXPAND. */
    private Playlist template(String owner, String folder) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.folder = owner + "/" + folder;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.ownerClassName = P + owner;
        return builder.build();
    }

    private Intent intent(Class<?> cls, String owner, String action, String file) {
        // An explicit intent to the manager class. The file name may be null, as for CANCEL.
        Intent intent = new Intent(P + owner + ".PlaylistManager.action." + action, null, app, cls);
        intent.putExtra(X + "FILENAME", file);
        return intent;
    }

    /** EXPAND, saving afterwards, as a screen starts it with its four track arrays. */
    private Intent expandIntent(Class<?> cls, String owner, String arrays) {
        Intent intent = intent(cls, owner, "EXPAND", owner + FILE);
        for (String kind : asList("FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES")) {
            // For "TRACK_TYPES", replacing "TRACK_" and lowering the case gives "types", so the
            // array name is arrays + "_track_types". "FILES" gives arrays + "_track_files".
            String name = arrays + "_track_" + kind.replace("TRACK_", "").toLowerCase();
            // getIdentifier looks the array id up by name. The extra key keeps the upper-case
            // kind, such as X + "TRACK_TYPES_RES_ID".
            intent.putExtra(X + kind + "_RES_ID", app.getResources().getIdentifier(name, "array", app.getPackageName()));
        }
        intent.putExtra(X + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private Intent loadIntent(Class<?> cls, String owner, String file, long maxAge) {
        Intent intent = intent(cls, owner, "LOAD", file);
        // The maximum age is in milliseconds. The stale test passes 1 so that a file a few
        // milliseconds old already fails it.
        intent.putExtra(X + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    /**
     * EXPAND (and save) while the audio service holds the template, then a LOAD of the saved file
     * within a day; returns the loaded playlist.
     */
    private Playlist roundTrip(Class<? extends IntentService> cls, String owner, String arrays,
                               Supplier<Playlist> current, Supplier<PlaylistStatus> status) {
        // Registers for broadcasts before anything runs, so none sent by EXPAND or LOAD are
        // missed.
        listen(owner);
        // The audio service starts out holding the same template that the manager holds.
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        audio.get().setPlaylist(current.get());
        // EXPAND must send exactly these two broadcasts, in this order, because saving follows
        // expanding.
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(cls, expandIntent(cls, owner, arrays)));
        assertEquals(PlaylistStatus.SAVED, status.get());
        Playlist expanded = current.get();
        assertTrue(expanded.size() > 0);
        // the service now holds the expanded playlist
        assertSame(expanded, audio.get().getPlaylist());
        // Destroyed before the LOAD, so the load runs with no audio service alive.
        audio.destroy();

        // The file was saved just now, so the one-day limit accepts it.
        assertEquals(asList("PLAYLIST_LOADED"), run(cls, loadIntent(cls, owner, owner + FILE, DAY)));
        assertEquals(PlaylistStatus.FRESH, status.get());
        // The id carries the arrays' name, not the owner's. For M3634 the id is P + A2.
        assertEquals(P + arrays, broadcasts.get(0).getStringExtra(X + "PLAYLIST_ID"));
        Playlist loaded = current.get();
        // A load gives a new object with the same id, size and item URIs in the same order as the
        // expanded one.
        assertNotSame(expanded, loaded);
        assertEquals(expanded.id, loaded.id);
        assertEquals(expanded.size(), loaded.size());
        for (int i = 0; i < loaded.size(); i++) {
            assertEquals(expanded.getItemUri(i), loaded.getItemUri(i));
        }
        return loaded;
    }

    @Test
    public void manager1579254010ExpandsSavesAndLoads() {
        // Each test first gives its manager a template, standing in for the one the screen hands
        // over before EXPAND.
        Audioplayer_1579254010_2fc2e27d4e_699a507115_PlaylistManager.setCurrentPlaylist(template(A1, "playlist_0"));
        Playlist loaded = roundTrip(Audioplayer_1579254010_2fc2e27d4e_699a507115_PlaylistManager.class, A1, A1,
                Audioplayer_1579254010_2fc2e27d4e_699a507115_PlaylistManager::getCurrentPlaylist,
                () -> Audioplayer_1579254010_2fc2e27d4e_699a507115_PlaylistManager.readStatus(app));
        // The template's folder survives expanding, saving and loading.
        assertEquals(A1 + "/playlist_0", loaded.folder);
    }

    @Test
    public void manager1579263634ExpandsSavesAndLoads() {
        // This manager uses setSharedPlaylist and getStatus where the others use
        // setCurrentPlaylist and readStatus. Its actions use the owner M3634 while its template
        // and arrays are A2's.
        Audioplayer_1579263634_ebd267b4ed_e3e1521d1c_PlaylistManager.setSharedPlaylist(template(A2, "playlist_2"));
        roundTrip(Audioplayer_1579263634_ebd267b4ed_e3e1521d1c_PlaylistManager.class, M3634, A2,
                Audioplayer_1579263634_ebd267b4ed_e3e1521d1c_PlaylistManager::getSharedPlaylist,
                () -> Audioplayer_1579263634_ebd267b4ed_e3e1521d1c_PlaylistManager.getStatus(app));
    }

    @Test
    public void manager1579264630ExpandsSavesAndLoads() {
        Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_PlaylistManager.setCurrentPlaylist(template(A2, "playlist_2"));
        roundTrip(Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_PlaylistManager.class, A2, A2,
                Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_PlaylistManager::getCurrentPlaylist,
                () -> Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_PlaylistManager.readStatus(app));
    }

    @Test
    public void manager1579264913ExpandsItsPodcastSavesAndLoads() {
        Audioplayer_1579264913_73f5173e90_540214d030_PlaylistManager.setCurrentPlaylist(template(A3, "playlist_3"));
        Playlist loaded = roundTrip(Audioplayer_1579264913_73f5173e90_540214d030_PlaylistManager.class, A3, A3,
                Audioplayer_1579264913_73f5173e90_540214d030_PlaylistManager::getCurrentPlaylist,
                () -> Audioplayer_1579264913_73f5173e90_540214d030_PlaylistManager.readStatus(app));
        // the one feed of the arrays became its two bundled episodes
        assertEquals(2, loaded.size());
    }

    @Test
    public void manager1579265259ExpandsSavesAndLoads() {
        // Owner M5259 reuses A1's template and arrays.
        Audioplayer_1579265259_3b6e036c0d_c841ebccf3_PlaylistManager.setCurrentPlaylist(template(A1, "playlist_0"));
        roundTrip(Audioplayer_1579265259_3b6e036c0d_c841ebccf3_PlaylistManager.class, M5259, A1,
                Audioplayer_1579265259_3b6e036c0d_c841ebccf3_PlaylistManager::getCurrentPlaylist,
                () -> Audioplayer_1579265259_3b6e036c0d_c841ebccf3_PlaylistManager.readStatus(app));
    }

    @Test
    public void staleAndMissingFilesAreNotLoaded() throws InterruptedException {
        Class<Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_PlaylistManager> cls =
                Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_PlaylistManager.class;
        listen(A2);
        // A one-track playlist built without the resources, whose id matches the P + A2 form of
        // the others.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(P + A2, null);
        Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_PlaylistManager.setCurrentPlaylist(
                builder.addTracks(new String[] {"a.wav"}, new String[] {"A"}, new String[] {""}, new String[] {"asset"}).build());
        // SAVE writes the manager's current playlist to the named file and sends only
        // PLAYLIST_SAVED.
        assertEquals(asList("PLAYLIST_SAVED"), run(cls, intent(cls, A2, "SAVE", A2 + FILE)));
        // Waits so the file is older than the 1 ms limit of the next load.
        Thread.sleep(5);

        // A file over the limit is not loaded. The reason travels in the STATUS extra and is also
        // stored as the manager's status.
        assertEquals(asList("PLAYLIST_NOT_LOADED"), run(cls, loadIntent(cls, A2, A2 + FILE, 1)));
        assertEquals("STALE", broadcasts.get(0).getStringExtra(X + "STATUS"));
        assertEquals(PlaylistStatus.STALE, Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_PlaylistManager.readStatus(app));
        // the service's load intent takes the file whatever its age
        assertEquals(asList("PLAYLIST_LOADED"), run(cls,
                Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_PlaylistManager.createLoadIntent(app, A2 + FILE)));

        // A name that was never saved gives NOT_FOUND, even with the one-day limit.
        assertEquals(asList("PLAYLIST_NOT_LOADED"), run(cls, loadIntent(cls, A2, "missing" + FILE, DAY)));
        assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(X + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audioplayer_1579264630_4bab4cf5bb_13cd1b0eec_PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelStopsTheLoadWithAnError() {
        Class<Audioplayer_1579264913_73f5173e90_540214d030_PlaylistManager> cls =
                Audioplayer_1579264913_73f5173e90_540214d030_PlaylistManager.class;
        listen(A3);
        Audioplayer_1579264913_73f5173e90_540214d030_PlaylistManager.setCurrentPlaylist(template(A3, "playlist_3"));
        // Expands and saves first, so the file exists and the load can fail only through the
        // cancel.
        run(cls, expandIntent(cls, A3, A3));
        Intent load = loadIntent(cls, A3, A3 + FILE, DAY);
        // Both the cancel and the load go to this one instance, so they see the same service
        // state.
        Audioplayer_1579264913_73f5173e90_540214d030_PlaylistManager service =
                Robolectric.buildIntentService(cls, load).create().get();
        // The CANCEL start command arrives before the load is handled. It names no file.
        service.onStartCommand(intent(cls, A3, "CANCEL", null), 0, 1);

        // The cancelled load ends with a single ERROR broadcast, and the status both in the extra
        // and as stored is CANCELLED_LOADING.
        assertEquals(asList("ERROR"), run(service, load));
        assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(X + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING,
                Audioplayer_1579264913_73f5173e90_540214d030_PlaylistManager.readStatus(app));
    }

    @Test
    public void aPlayIntentWithTheManagersLoadIntentPlaysOnceLoaded() {
        Class<Audioplayer_1579254010_2fc2e27d4e_699a507115_PlaylistManager> cls =
                Audioplayer_1579254010_2fc2e27d4e_699a507115_PlaylistManager.class;
        // Every media source reports a 10000 ms duration and no preparation delay, so the shadow
        // player can prepare and start playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        listen(A1);
        Audioplayer_1579254010_2fc2e27d4e_699a507115_PlaylistManager.setCurrentPlaylist(template(A1, "playlist_0"));
        // Expands and saves so the file that the load intent names exists.
        run(cls, expandIntent(cls, A1, A1));

        // the PLAY intent screen 1579254010 hands to the cache for a downloaded track
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        // Index 1 is the second track, which is why track_2.wav is expected below.
        play.putExtra(P + "extra.TRACK_INDEX", 1);
        play.putExtra(P + "extra.PLAYER_TYPE", 0);
        play.putExtra(P + "extra.PLAYLIST_ID", P + A1);
        play.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX",
                Audioplayer_1579254010_2fc2e27d4e_699a507115_PlaylistManager.getActionPrefix());
        // The manager's load intent, wrapped so the audio service can start it when it has no
        // playlist to play from.
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7,
                Audioplayer_1579254010_2fc2e27d4e_699a507115_PlaylistManager.createLoadIntent(app, A1 + FILE),
                PendingIntent.FLAG_IMMUTABLE));
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        controller.withIntent(play).startCommand(0, 1);
        AudioService service = controller.get();
        // Nothing plays yet because the service has no playlist with the requested id.
        assertFalse(service.isPlaying());

        // The service started the manager through the pending intent. The started intent is taken
        // from the shadow application and run by hand.
        Intent load = shadowOf(app).getNextStartedService();
        assertEquals(cls.getName(), load.getComponent().getClassName());
        assertEquals(asList("PLAYLIST_LOADED"), run(cls, load));
        // Once the load broadcast arrives, the service plays the requested track from the loaded
        // playlist.
        assertTrue(service.isPlaying());
        assertEquals("track_2.wav", service.getCurrentItem().uri);
        controller.destroy();
    }
}
