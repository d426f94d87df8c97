/*
 * Exercises Playlist, its builder and its file form without any manager. It builds playlists from
 * the screens' resource arrays and from plain string arrays, and expands a podcast entry into
 * episodes. The feed comes either from the bundled assets or from a local HTTP server that the
 * serve helper starts on a free port and the After method stops. Other tests round-trip a playlist
 * through a private JSON file and an AudioItem through a Parcel. They also check the rules for
 * moving between tracks under each repeat and shuffle mode.
 */
package com.ixlerel.dev14664.app121395;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static final String A1 = "Audioplayer_1579254010_2fc2e27d4e_699a507115";
    private static final String A3 = "Audioplayer_1579264913_73f5173e90_540214d030";

    /**
     * The Robolectric application, used for resources, assets and private files.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set only by serve and stopped after each test, so a test that fails while serving does not
     * leave its port open.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** What screen 1579254010 builds from its arrays (a plain list, no expansion). */
    private Playlist.PlaylistBuilder screenBuilder() {
        // Builder uses the screen's arrays; the owner class name set here becomes the built
        // playlist's id.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.folder = A1 + "/playlist_0";
        builder.ownerClassName = "owner.Screen";
        return builder.addTracks(context, R.array.Audioplayer_1579254010_2fc2e27d4e_699a507115_track_files,
                R.array.Audioplayer_1579254010_2fc2e27d4e_699a507115_track_titles,
                R.array.Audioplayer_1579254010_2fc2e27d4e_699a507115_track_descriptions,
                R.array.Audioplayer_1579254010_2fc2e27d4e_699a507115_track_types);
    }

    /**
     * Builds count asset tracks named t0.wav, t1.wav and so on, reusing the file names as titles
     * and descriptions.
     */
    private static Playlist tracks(int count) {
        String[] files = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "t" + i + ".wav";
            types[i] = "asset";
        }
        return new Playlist.PlaylistBuilder("id", "title").addTracks(files, files, files, types).build();
    }

    @Test
    public void screenArraysBuildTheirTracksInOrderWithTypesAndFolder() throws IOException {
        // These arrays hold no entry that needs expanding, so the tracks are used exactly as
        // listed.
        assertFalse(Playlist.isExpandable(context, R.array.Audioplayer_1579254010_2fc2e27d4e_699a507115_track_types,
                R.array.Audioplayer_1579254010_2fc2e27d4e_699a507115_track_files));
        Playlist playlist = screenBuilder().build();

        assertEquals("owner.Screen", playlist.id);
        assertEquals(A1 + "/playlist_0", playlist.folder);
        assertEquals(2, playlist.size());
        // No track is current until one is chosen, which is shown as -1.
        assertEquals(-1, playlist.getCurrentIndex());
        for (int i = 0; i < 2; i++) {
            AudioItem item = playlist.getItem(i);
            assertEquals("track_" + (i + 1) + ".wav", item.uri);
            assertEquals("Track " + (i + 1), item.title);
            assertTrue(item.isAsset() && !item.isRemote() && !item.type.isLive());
            // the screens open asset tracks as folder + "/" + uri
            context.getAssets().open(playlist.folder + "/" + item.uri).close();
        }
        assertEquals(1, playlist.indexOfUri("track_2.wav"));
        assertEquals(1, playlist.indexOf(playlist.getItem(1)));
        // An index past the end gives null rather than throwing.
        assertNull(playlist.getItem(2));
    }

    /** Screen 1579264913 ships one bundled podcast feed: its manager expands it into bundled episodes. */
    @Test
    public void bundledFeedOfThePodcastScreenExpandsIntoAssetEpisodes() throws IOException {
        // These arrays hold an entry that can be expanded, unlike the first screen's.
        assertTrue(Playlist.isExpandable(context, R.array.Audioplayer_1579264913_73f5173e90_540214d030_track_types,
                R.array.Audioplayer_1579264913_73f5173e90_540214d030_track_files));
        new Playlist.PlaylistBuilder(context); // the screen's template, made before it asks to expand
        // as the manager builds it, without a context
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(A3, null);
        builder.folder = A3 + "/playlist_3";
        // Passes the arrays as strings, since this builder has no context to read them itself.
        Playlist playlist = builder.addTracks(context.getResources().getStringArray(R.array.Audioplayer_1579264913_73f5173e90_540214d030_track_files),
                context.getResources().getStringArray(R.array.Audioplayer_1579264913_73f5173e90_540214d030_track_titles),
                context.getResources().getStringArray(R.array.Audioplayer_1579264913_73f5173e90_540214d030_track_descriptions),
                context.getResources().getStringArray(R.array.Audioplayer_1579264913_73f5173e90_540214d030_track_types))
                .build();

        // The single feed entry is replaced by its two episodes, and the playlist takes its title,
        // author and subtitle from the feed.
        assertEquals(2, playlist.size());
        assertEquals("Sample Podcast", playlist.title);
        assertEquals("App121395", playlist.author);
        assertEquals("A feed that plays offline", playlist.subtitle);
        for (int i = 0; i < 2; i++) {
            AudioItem episode = playlist.getItem(i);
            assertEquals("Episode " + (i + 1), episode.title);
            assertEquals(AudioItem.TrackType.ASSET, episode.type);
            // Each episode opens from the assets under the playlist's folder, as the screens open
            // them.
            context.getAssets().open(playlist.folder + "/" + episode.uri).close();
        }
    }

    @Test
    public void jsonSaveThenLoadGivesAnEqualPlaylistAndItsTimestamp() throws IOException {
        Playlist.PlaylistBuilder builder = screenBuilder();
        // Sets fields the arrays do not supply, so the round trip covers them as well.
        builder.author = "Author";
        builder.typeLabels = new String[] {"a", "b"};
        Playlist saved = builder.build();
        saved.getItem(0).artist = "Artist";

        // Taken before saving, so the timestamp recorded by save must fall between this and the
        // time straight after.
        long before = System.currentTimeMillis();
        Playlist.PlaylistFile out = new Playlist.PlaylistFile(saved);
        out.save(context, "p.json");
        assertEquals(Playlist.PlaylistFile.PlaylistFileState.SAVED, out.state);
        assertTrue(out.timestamp >= before && out.timestamp <= System.currentTimeMillis());

        Playlist.PlaylistFile in = new Playlist.PlaylistFile();
        in.load(context, "p.json");
        assertFalse(in.hasFailed() || in.isCancelled() || in.isLoading());
        // Loading gives back the timestamp that was saved, not the time of the load.
        assertEquals(out.timestamp, in.timestamp);
        Playlist loaded = in.toPlaylist(context);
        assertTrue(loaded.isEqualTo(saved));
        assertEquals(saved.folder, loaded.folder);
        assertEquals("Author", loaded.author);
        assertEquals("b", loaded.typeLabels[1]);
        for (int i = 0; i < saved.size(); i++) {
            // AudioItem.isSame compares each item's own fields, which covers the artist that was
            // set only on item 0.
            assertTrue(AudioItem.isSame(saved.getItem(i), loaded.getItem(i)));
        }
    }

    @Test
    public void loadingAMissingOrBrokenFileFails() throws IOException {
        try {
            // A file that was never written fails with FileNotFoundException.
            new Playlist.PlaylistFile().load(context, "absent.json");
            fail();
        } catch (FileNotFoundException expected) {
            // the managers report NOT_FOUND
        }
        try (OutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            // A JSON array that is never closed, so parsing fails partway.
            out.write("{\"tracks\": [".getBytes("UTF-8"));
        }
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        try {
            file.load(context, "broken.json");
            fail();
        } catch (IOException expected) {
            // The failure is also kept in the file object's state, not only thrown.
            assertTrue(file.hasFailed());
        }
    }

    @Test
    public void screensTellTheirPlaylistFromAnother() {
        Playlist a = screenBuilder().build();
        Playlist b = screenBuilder().build();
        // Two builds from the same arrays are both the same playlist and equal.
        assertTrue(a.isSameAs(b) && a.isEqualTo(b));
        b.setCurrentIndex(1);
        // Changing the current index leaves isSameAs true but makes isEqualTo false, so only
        // isEqualTo covers playback position.
        assertTrue(a.isSameAs(b));
        assertFalse(a.isEqualTo(b));
        assertFalse(a.isSameAs(null));
        // A playlist with another id and other tracks is not the same.
        assertFalse(a.isSameAs(tracks(2)));
    }

    @Test
    public void sequentialAdvanceStopsOrWrapsAtTheEndsByRepeatMode() {
        Playlist p = tracks(3);
        // From -1, a manual advance moves to the first track.
        assertTrue(p.advance(Playlist.PlaylistAdvanceReason.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        // Going back from the first track stays at 0 in this mode instead of wrapping.
        p.moveToPrevious();
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(2);
        // At the last track a completed track ends the list: advance returns false and the index
        // stays 2.
        assertFalse(p.advance(Playlist.PlaylistAdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());

        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK a completed track repeats, so the index stays 2 but advance returns true.
        assertTrue(p.advance(Playlist.PlaylistAdvanceReason.COMPLETED));
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(1);
        // A manual advance still moves on under ONE_TRACK, here from 1 to 2.
        assertTrue(p.advance(Playlist.PlaylistAdvanceReason.MANUAL));
        assertTrue(p.isCurrentIndex(2));

        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, completing the last track wraps to 0, and going back from 0 wraps to 2.
        assertTrue(p.advance(Playlist.PlaylistAdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        p.moveToPrevious();
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsPositionsAndPlaysEveryOtherTrackOnceFromTheCurrentOne() {
        Playlist p = tracks(6);
        p.setCurrentIndex(3);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Shuffling changes only the play order: item 0 is still t0.wav, and the playlist's order
        // matches itself.
        p.shuffle();
        assertEquals("t0.wav", p.getItemUri(0));
        assertTrue(p.hasSameOrderAs(p));

        Set<Integer> played = new HashSet<>();
        played.add(p.getCurrentIndex());
        // Advances until the shuffle is used up. Each new index must be unseen, and six distinct
        // indexes show that every track plays once, starting from 3.
        while (p.advance(Playlist.PlaylistAdvanceReason.MANUAL)) {
            assertTrue(played.add(p.getCurrentIndex()));
        }
        assertEquals(6, played.size());
    }

    @Test
    public void audioItemTravelsInABundle() {
        AudioItem item = tracks(1).getItem(0);
        item.year = "2020";
        Bundle bundle = new Bundle();
        bundle.putParcelable("item", item);
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        // Rewinds the parcel so the bundle is read from its start.
        parcel.setDataPosition(0);
        // The class loader lets the bundle create AudioItem objects when it reads them.
        Bundle read = parcel.readBundle(AudioItem.class.getClassLoader());
        parcel.recycle();
        assertTrue(AudioItem.isSame(item, (AudioItem) read.getParcelable("item")));
    }

    private String serve(final int status, final String body, final Playlist.PlaylistBuilder cancelWhenAsked)
            throws IOException {
        // Port 0 lets the system choose a free port, which goes into the returned URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/pod/feed.xml", exchange -> {
            // Cancels the builder while its build is waiting for this response, so the cancel
            // happens during the fetch.
            if (cancelWhenAsked != null) {
                cancelWhenAsked.cancel();
            }
            byte[] data = body.getBytes("UTF-8");
            // The body's byte length is sent as the content length, then the body is written.
            exchange.sendResponseHeaders(status, data.length);
            exchange.getResponseBody().write(data);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/pod/feed.xml";
    }

    private static Playlist.PlaylistBuilder feedBuilder(Playlist.PlaylistBuilder builder, String url) {
        // An asset track followed by a podcast entry whose file is the feed's URL.
        return builder.addTracks(new String[] {"a.wav", url}, new String[] {"A", "Feed"}, new String[] {"", ""},
                        new String[] {"asset", "podcast"});
    }

    /**
     * The middle item has no enclosure, and the first enclosure URL is relative.
     */
    private static final String FEED = "<rss><channel><title>Pod</title><description>About</description>"
            + "<image><url>http://127.0.0.1/art.png</url><title>Art</title></image>"
            + "<item><title>One</title><enclosure url=\"one.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>No audio</title></item>"
            + "<item><title>Two</title><description>Second</description>"
            + "<enclosure url=\"https://example.org/two.mp3\"/></item></channel></rss>";

    @Test
    public void feedServedOverHttpExpandsIntoItsEpisodes() throws IOException {
        String url = serve(200, FEED, null);
        Playlist playlist = feedBuilder(new Playlist.PlaylistBuilder("feed", null), url).build();

        assertNotNull(playlist);
        assertEquals("Pod", playlist.title);
        assertEquals("About", playlist.description);
        assertEquals("http://127.0.0.1/art.png", playlist.artworkUrl);
        // Three tracks: the asset, then One and Two. The item with no enclosure adds no track.
        assertEquals(3, playlist.size());
        assertEquals("a.wav", playlist.getItemUri(0));
        AudioItem one = playlist.getItem(1);
        assertEquals("One", one.title);
        // The relative enclosure is resolved against the feed URL, so feed.xml is replaced by
        // one.mp3.
        assertEquals(url.replace("feed.xml", "one.mp3"), one.uri);
        assertTrue(one.isRemote() && one.isShareableLink() && !one.type.isLive());
        assertEquals("Second", playlist.getItem(2).description);
        assertEquals("https://example.org/two.mp3", playlist.getItem(2).uri);
        // Stopped before serve replaces the server for the second feed.
        server.stop(0);

        // artwork given only by the prefixed image element
        url = serve(200, "<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                + "<itunes:image href=\"http://127.0.0.1/cover.png\"/></channel></rss>", null);
        assertEquals("http://127.0.0.1/cover.png",
                feedBuilder(new Playlist.PlaylistBuilder("feed", null), url).build().artworkUrl);
    }

    @Test
    public void failingOrCancelledFeedEndsAsANullBuild() throws IOException {
        Playlist.PlaylistBuilder failing = feedBuilder(new Playlist.PlaylistBuilder("feed", null),
                serve(404, "gone", null));
        // An error status makes build return null, and afterwards the builder shows neither
        // cancelled, building nor preparing.
        assertNull(failing.build());
        assertFalse(failing.isCancelled() || failing.isBuilding() || failing.isPreparing());
        server.stop(0);

        Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("feed", null);
        String url = serve(200, FEED, cancelled);
        // The server cancels this same builder when its request arrives, so the build returns null
        // and the builder reports that it was cancelled.
        assertNull(feedBuilder(cancelled, url).build());
        assertTrue(cancelled.isCancelled());
    }
}
