/*
 * Robolectric tests of AudioCacheService and its helper services against a local HttpServer. The
 * server answers with fake audio, a 404, an HTML page or a slow answer sent in two halves.
 * Commands are intents passed straight to onStartCommand. The IntentServices they start
 * (FileDownloader, AudioCacheSaver, AudioCacheLoader) are taken from the shadow application's
 * started-service queue and run synchronously by handle. The main looper is then idled so that
 * broadcasts and callbacks arrive. Every local broadcast is recorded in received, and the checks
 * read the last one of each name. AsyncTasks run inline, and the static singletons are cleared
 * before each test so no state carries over.
 */
package com.ixlerel.dev14664.app121395;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix of every action and extra name used below.
     */
    private static final String P = "com.ixlerel.dev14664.app121395.";
    /**
     * Each name becomes the action P + "AudioCache.broadcast." + name.
     */
    private static final String[] BROADCASTS = {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED"};

    /**
     * These latches pace the slow answer. The server counts down slowStarted after the first half,
     * then waits up to 10 s on slowRelease before sending the second half.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private final List<Intent> received = new ArrayList<>();
    /**
     * Volatile because server handler threads read it while a test replaces it between requests.
     */
    private volatile byte[] audio = "ID3 fake mpeg frames".getBytes();
    private HttpServer server;
    private Application app;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Clearing the static instance gives each test a LocalBroadcastManager with no receivers
        // left from earlier tests. Clearing caches empties the service's static index state.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run on the calling thread, so their work is done by the time send or idle
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 makes the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool lets other requests proceed while a handler thread sits blocked in the slow
        // answer.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/missing.mp3")) {
                // Length -1 means the 404 has no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            boolean html = path.equals("/page.mp3");
            boolean slow = path.equals("/slow.mp3");
            byte[] body = html ? "<html><body>Not found</body></html>".getBytes() : audio;
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=UTF-8" : "audio/mpeg");
            // The slow answer declares twice the body length but sends one copy first, which
            // leaves the client mid-download. For example, the 20-byte default body is announced
            // as 40 bytes.
            exchange.sendResponseHeaders(200, slow ? 2 * body.length : body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            if (slow) {
                out.flush();
                slowStarted.countDown();
                try {
                    slowRelease.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // An interrupted wait becomes an IOException, which ends the exchange.
                    throw new IOException(e);
                }
                out.write(body);
            }
            exchange.close();
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String name : BROADCASTS)
            filter.addAction(P + "AudioCache.broadcast." + name);
        // With DEFAULT in the filter, broadcasts carrying CATEGORY_DEFAULT still match, and
        // intents with no category match as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // One service per test; commands reach it through onStartCommand without any start request
        // being queued.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        // Releases the slow handler, if it is still waiting, before the server stops.
        slowRelease.countDown();
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent command(String action, String url) {
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", url);
    }

    private void send(Intent command) {
        // Uses flags 0 and startId 1, then idles so main-thread work posted by the command runs
        // before returning.
        service.onStartCommand(command, 0, 1);
        idle();
    }

    /** The last broadcast of the given name, or null. */
    private Intent received(String name) {
        // Keeps overwriting on each match, so the latest broadcast of that name wins.
        Intent last = null;
        for (Intent i : received)
            if ((P + "AudioCache.broadcast." + name).equals(i.getAction()))
                last = i;
        return last;
    }

    /** Runs a started IntentService request the way its worker thread would. */
    private void handle(Intent request) throws ClassNotFoundException {
        // Builds the IntentService named by the request's component and calls its protected
        // onHandleIntent reflectively on the test thread. It then idles to deliver whatever that
        // posted.
        Class<?> type = Class.forName(request.getComponent().getClassName());
        Object worker = Robolectric.buildIntentService(type.asSubclass(android.app.IntentService.class), request)
                .create().get();
        ReflectionHelpers.callInstanceMethod(worker, "onHandleIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, request));
        idle();
    }

    private void handleNext(Class<?> expected) throws ClassNotFoundException {
        // Taking the request removes it from the queue, and the check confirms the command started
        // the expected service.
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(expected.getName(), request.getComponent().getClassName());
        handle(request);
    }

    /** Runs every started app service until none is left. */
    private void runStartedServices() throws ClassNotFoundException {
        Intent request;
        // Services started while a request is handled join the queue and are run by the same loop.
        while ((request = shadowOf(app).getNextStartedService()) != null)
            handle(request);
    }

    private String download(String name) throws ClassNotFoundException {
        String url = url(name);
        send(command("DOWNLOAD", url));
        handleNext(FileDownloader.class);
        return url;
    }

    private static byte[] read(String path) throws IOException {
        return Files.readAllBytes(new File(path).toPath());
    }

    @Test
    public void downloadStoresFileInCacheAndFiresAutoplay() throws Exception {
        String url = url("track.mp3");
        // The autoplay target is a PLAY intent for AudioService, expected as the next started
        // service once the download finishes.
        PendingIntent play = PendingIntent.getService(app, 0,
                new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService"),
                PendingIntent.FLAG_IMMUTABLE);
        send(command("DOWNLOAD", url).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", play));
        // The service holds a foreground notification while the download is pending.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        handleNext(FileDownloader.class);

        String path = service.getPath(url);
        // The cached file sits directly in the cache directory.
        assertEquals(service.getCacheDirectory(), new File(path).getParent());
        assertArrayEquals(audio, read(path));
        CacheItem item = service.getItem(url);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(url, received("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        assertEquals(P + "audio.action.PLAY", shadowOf(app).getNextStartedService().getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void secondDownloadIsAlreadyInCacheUnlessOverwritten() throws Exception {
        String url = download("track.mp3");
        String path = service.getPath(url);

        // Repeating the download only answers ALREADY_IN_CACHE with the existing path; no
        // downloader is started.
        send(command("DOWNLOAD", url));
        assertEquals(path, received("ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        // no "Downloading" notification is left behind
        assertTrue(shadowOf(service).isForegroundStopped());

        audio = "newer mpeg frames".getBytes();
        // With the server now returning new bytes, OVERWRITE forces a fresh download into the same
        // path.
        send(command("DOWNLOAD", url).putExtra(P + "extra.OVERWRITE", true));
        handleNext(FileDownloader.class);
        assertArrayEquals(audio, read(path));
    }

    @Test
    public void notFoundAndHtmlAnswersEndInErrorWithoutFile() throws Exception {
        // Each case pairs a file name with the text expected in the error message.
        String[][] cases = {{"missing.mp3", "404"}, {"page.mp3", "text/html"}};
        for (String[] c : cases) {
            String url = download(c[0]);
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
            assertFalse(service.getItem(url).downloaded);
            assertFalse(new File(service.getPath(url)).exists());
            assertTrue(received("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains(c[1]));
        }
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesFileAndBroadcastsDeleted() throws Exception {
        String url = download("track.mp3");
        String path = service.getPath(url);
        assertTrue(new File(path).exists());

        send(command("DELETE", url));
        assertFalse(new File(path).exists());
        assertEquals(path, received("DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(service.getItem(url).downloaded);
        // Deleting keeps the entry but resets it to READY with downloaded cleared.
        assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
    }

    @Test
    public void savedIndexIsReadBackByLoad() throws Exception {
        String url = download("track.mp3");
        send(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "index.json"));
        handleNext(AudioCacheSaver.class);
        assertEquals("index.json", received("SAVED").getStringExtra(P + "extra.FILENAME"));

        // a fresh service that only has the file
        AudioCacheService.putCache("index.json", null);
        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        other.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE")
                .putExtra(P + "extra.FILENAME", "index.json"), 0, 1);
        handleNext(AudioCacheLoader.class);
        // After the loader has run, selecting the index makes its entries visible through getItem
        // and getPath.
        other.selectCache("index.json");
        CacheItem item = other.getItem(url);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(service.getPath(url), other.getPath(url));
    }

    @Test
    public void aChangeMadeWhileTheIndexIsSavedIsSavedNext() throws Exception {
        service.selectCache("index.json");
        runStartedServices();
        String url = download("track.mp3");
        // the download started a save of the index; the file is deleted before the save has run
        Thread.sleep(5);
        send(command("DELETE", url));
        handleNext(AudioCacheSaver.class);

        send(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true));
        // A saver is started even with ONLY_IF_CHANGED, so the delete still counts as unsaved
        // after the earlier save.
        assertNotNull(shadowOf(app).peekNextStartedService());
        handleNext(AudioCacheSaver.class);
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(app, "index.json", new CancelFlag());
        // The index on disk reflects the delete.
        assertFalse(saved.getItem(url).downloaded);
    }

    @Test
    public void cancelDuringDownloadEndsCancelled() throws Exception {
        String url = url("slow.mp3");
        send(command("DOWNLOAD", url));
        // The downloader runs on its own thread because onHandleIntent blocks while reading the
        // slow answer.
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // Waits until the server has flushed the first half.
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));

        service.cancelDownload(url);
        // cancelDownload queues a request for the downloader. Passing it to the running
        // downloader's onStartCommand with startId 2 delivers it while onHandleIntent is still
        // busy.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Lets the blocked read continue so the worker can finish.
        slowRelease.countDown();
        worker.join(10000);
        idle();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(url).state);
        assertFalse(new File(service.getPath(url)).exists());
        // Neither the final file nor its ".part" file is left behind.
        assertFalse(new File(service.getPath(url) + ".part").exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void updaterRecordsDownloadOfAnotherIndex() throws Exception {
        // Selecting an index starts its loader, which runStartedServices runs before the download.
        service.selectCache("other.json");
        runStartedServices();
        String url = url("track.mp3");
        send(command("DOWNLOAD", url));
        // the screen switches to another index while the download runs
        service.selectCache("current.json");
        runStartedServices();

        assertEquals(url, received("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        // The current index gains no entry, while the other.json file records the finished
        // download.
        assertFalse(service.hasEntry(url));
        AudioCacheMap other = new AudioCacheMap();
        other.load(app, "other.json", new CancelFlag());
        assertTrue(other.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, other.getStatus(url));
        assertArrayEquals(audio, read(other.getPath(url)));
    }

    @Test
    public void mapPastCapacityDropsLeastRecentEntryAndItsFile() throws IOException {
        File file = File.createTempFile("cached", ".mp3");
        List<String> deleted = new ArrayList<>();
        // Capacity is two entries. The listener records the key, path and success flag of each
        // dropped entry.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + path + " " + success));
        map.setFileName("a", file.getPath());
        map.setDownloaded("a", true);
        map.setStatus("b", CacheItem.CacheState.READY);
        // Reading "a" makes it more recent than "b", so adding "c" drops "b". "b" has no file
        // name, and the listener stays empty.
        map.getItem("a");
        map.setStatus("c", CacheItem.CacheState.QUEUED);
        assertFalse(map.hasEntry("b"));
        assertTrue(deleted.isEmpty());

        // Adding "d" now drops "a", the least recently used entry, deleting its file and reporting
        // it with success true.
        map.setStatus("d", CacheItem.CacheState.QUEUED);
        assertFalse(map.hasEntry("a"));
        assertFalse(file.exists());
        assertEquals("[a " + file.getPath() + " true]", deleted.toString());
    }
}
