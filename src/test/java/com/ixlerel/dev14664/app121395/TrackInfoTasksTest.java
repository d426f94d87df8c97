/*
 * Runs three background tasks against a local HTTP server and Robolectric's metadata retriever.
 * Downloader fetches a stream server's status page and either parses it into a DownloadResult or
 * reports a numeric error code. AssetInfoTask and StreamMetadataTask read tags and hand a
 * TrackInfo to a callback on the main thread. The shared events list records requests, errors and
 * callback threads in order, so each test can assert the sequence. finish waits for the background
 * work and then idles the main looper so that posted results reach the callbacks.
 */
package com.ixlerel.dev14664.app121395;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    private HttpServer server;
    private final List<String> events = new ArrayList<>();
    private DownloadResult downloaded;
    private TrackInfo info;

    @After
    public void stopServer() {
        // The server is null when a test never called serve.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves {@code body} with {@code status} at /7.html and records the path and User-Agent asked for. */
    private String serve(final int status, final String body) throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            events.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            byte[] bytes = body.getBytes("UTF-8");
            // Only /7.html gets the chosen status. Any other path is answered with 404, so a
            // request to the wrong path shows up as an error code.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/7.html") ? status : 404, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The URL names ;stream.mp3, but the first test shows that the request actually lands on
        // /7.html of the same host.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private void download(String streamUrl) throws Exception {
        finish(new Downloader(new Downloader.DownloadCallback() {
            @Override
            public void onDownloaded(DownloadResult result) {
                downloaded = result;
            }

            @Override
            public void onError(String html, int code) {
                events.add("error " + code + " " + html);
            }
        }).execute(streamUrl));
    }

    private final TrackInfoCallback tagCallback = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            events.add("tags on main thread: " + (Looper.myLooper() == Looper.getMainLooper()));
            info = trackInfo;
        }
    };

    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // The 10-second timeout keeps a stalled request from hanging the run. Idling afterwards
        // delivers the result that was posted back to the main thread.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageOfTheStreamServerIsParsedIntoItsFields() throws Exception {
        // The fields map in order to current, online, peak, max, unique and bitrate (12, 1, 40,
        // 100, 9, 128), and the rest of the text, comma included, becomes the description.
        download(serve(200, "<html><head></head><body>12,1,40,100,9,128,Artist - Song, live</body></html>"));

        assertEquals("/7.html Mozilla/5.0", events.get(0));
        assertEquals(1, events.size());
        assertEquals(12, downloaded.currentListeners);
        assertEquals(1, downloaded.online);
        assertEquals(40, downloaded.peakListeners);
        assertEquals(100, downloaded.maxListeners);
        assertEquals(9, downloaded.uniqueListeners);
        assertEquals(128, downloaded.bitrate);
        assertEquals("Artist - Song, live", downloaded.getDescription());
    }

    @Test
    public void failedAnswersReachOnErrorWithTheirCodeAndStillEndTheWait() throws Exception {
        String url = serve(200, "<html><body>It works!</body></html>");
        download(url);
        // A page without the fields gives -3. Index 1 holds the error because index 0 is the
        // request itself.
        assertEquals("error -3 " + url, events.get(1));
        assertSame(DownloadResult.empty(), downloaded);

        server.stop(0);
        url = serve(404, "Not found");
        // Resetting to null shows that onDownloaded is called again with the same empty result
        // even after an error.
        downloaded = null;
        download(url);
        // A 404 answer gives -1. The request is logged at index 2 and the error at index 3.
        assertEquals("error -1 " + url, events.get(3));
        assertSame(DownloadResult.empty(), downloaded);

        server.stop(0);
        downloaded = null;
        download(url);
        // With the server stopped the connection fails, so no request is logged and the -2 error
        // lands at index 4.
        assertEquals("error -2 " + url, events.get(4));
        assertSame(DownloadResult.empty(), downloaded);
    }

    @Test
    public void assetTagsReachTheCallbackOnTheMainThread() throws Exception {
        AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audioplayer_1579254010_2fc2e27d4e_699a507115/playlist_0/track_1.wav");
        // The data source uses the same descriptor, offset and length as the task will, so the
        // registered tags match what it reads.
        DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        finish(new AssetInfoTask(tagCallback).execute(fd));

        assertEquals("[tags on main thread: true]", events.toString());
        assertEquals("The Band", info.artist);
        assertEquals("First", info.album);
        assertEquals("1999", info.year);
    }

    @Test
    public void streamTagsComeFromTheUrlAndAreNullWhenThereAreNone() throws Exception {
        String url = "http://127.0.0.1:1/track.mp3";
        // Tags are keyed by the URL with empty headers, and port 1 is never contacted because the
        // shadow answers.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url, new java.util.HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Streamer");
        finish(new StreamMetadataTask(tagCallback).execute(url));
        assertEquals("Streamer", info.artist);
        assertNull(info.album);

        finish(new StreamMetadataTask(tagCallback).execute("/sdcard/untagged.mp3"));
        // info was non-null before this call, so null here shows that the callback was called with
        // null for a path with no registered tags.
        assertNull(info);
    }
}
