/*
 * Robolectric tests drive AudioCacheService through its start commands against an HttpServer on a
 * free loopback port. The tests then play the host's part: they build the FileDownloader,
 * AudioCacheSaver or AudioCacheLoader service that the cache asked to start, and run its
 * onHandleIntent directly. Every local broadcast from the cache and its helpers is recorded in
 * arrival order, so tests can check the latest one. Two server paths pause halfway on a latch so a
 * cancel can land mid-download. tearDown releases that latch before stopping the server.
 * AsyncTasks run inline, and idling the main looper delivers whatever the code under test posted.
 */
package com.tallarix.dancehallsoundeffects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import unnamed.NetworkUtils;
import unnamed.ServiceBinder;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every extra key the tests read or write is this prefix plus a name such as FROM_URI or
     * ERROR_MESSAGE, so it has to match the keys the services use.
     */
    private static final String EXTRA = "com.tallarix.dancehallsoundeffects.extra.";
    private static final byte[] SOUND = "RIFF a short tone".getBytes();
    /**
     * 5 << 20 is 5,242,880 bytes, so /big.wav sends 2,621,440 bytes before pausing.
     */
    private static final int BIG = 5 << 20;

    /**
     * The server handler counts this down once the first half of a slow response is flushed, so
     * the test knows a download is under way before it cancels.
     */
    private final CountDownLatch halfSent = new CountDownLatch(1);
    /**
     * The slow handler blocks on this until cancelWhileRunning or tearDown counts it down.
     */
    private final CountDownLatch resume = new CountDownLatch(1);
    /**
     * Receivers registered with LocalBroadcastManager are fed from the main looper, so an entry
     * appears here only after the looper is idled.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Application app;
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        NetworkUtils.init(app);
        // AsyncTask work started by the code under test runs synchronously on the calling thread,
        // so only its posted results wait for a looper idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free port, which is why base is built from the address the
        // server actually got.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
                AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_ERROR,
                "com.tallarix.dancehallsoundeffects.AudioCacheSaver.broadcast.SAVED",
                "com.tallarix.dancehallsoundeffects.AudioCacheLoader.broadcast.LOADED"}) {
            filter.addAction(action);
        }
        // An intent filter matches only if it holds every category the intent carries, so this
        // lets broadcasts tagged with the default category through as well as ones with none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Only onCreate runs here; each test then calls onStartCommand directly through start().
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
    }

    @After
    public void tearDown() {
        // Released first so that a handler still waiting halfway through a slow response can
        // finish, instead of staying blocked after the server stops.
        resume.countDown();
        server.stop(0);
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    // /big.wav and /slow.wav stop halfway until the test resumes them; other .wav files are short; .html is a page.
    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try (OutputStream out = exchange.getResponseBody()) {
            if (path.equals("/big.wav") || path.equals("/slow.wav")) {
                // /big.wav is 5 MiB and /slow.wav is 64 << 10 = 65,536 bytes, so slow.wav sends
                // 32,768 bytes before its pause.
                int size = path.equals("/big.wav") ? BIG : 64 << 10;
                exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                // The full length is declared up front, so the client expects more data while the
                // handler waits on resume.
                exchange.sendResponseHeaders(200, size);
                out.write(new byte[size / 2]);
                // Flushed so that the client really receives the first half before the handler
                // blocks.
                out.flush();
                halfSent.countDown();
                resume.await();
                out.write(new byte[size / 2]);
            }
            else if (path.endsWith(".wav") && !path.contains("missing")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                exchange.sendResponseHeaders(200, SOUND.length);
                out.write(SOUND);
            }
            else if (path.endsWith(".html")) {
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                // 4 is the byte length of "<p/>".
                exchange.sendResponseHeaders(200, 4);
                out.write("<p/>".getBytes());
            }
            else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
        }
        catch (InterruptedException e) {
            // The interrupt flag is restored, and the response is left short of its declared
            // length.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Builds the command intent with URL, autoplay flag and an optional (possibly null)
     * PendingIntent, and hands it to onStartCommand with start id 1.
     */
    private void start(String action, String url, boolean autoplay, PendingIntent autoplayIntent) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA + "FROM_URI", url);
        intent.putExtra(EXTRA + "AUTOPLAY", autoplay);
        intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        cache.onStartCommand(intent, 0, 1);
    }

    /**
     * Pops the oldest service start Robolectric recorded, or returns null when none is left, which
     * the tests use to prove nothing further was started.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedService();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The host's part: runs the download the cache service started.
    private void runDownloader() {
        // Needs a start request queued by the cache; if none was queued, the downloader is built
        // with a null intent.
        Intent request = nextStarted();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create();
        // Runs the whole download synchronously on the test thread; the idle afterwards delivers
        // the results and broadcasts it posted.
        downloader.get().onHandleIntent(request);
        downloader.destroy();
        idle();
    }

    private Intent lastBroadcast() {
        // Throws if nothing has been broadcast yet.
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void downloadStoresTheFileAndPlaysOnRequest() throws IOException {
        String plain = base + "plain.wav";
        start(AudioCacheService.ACTION_DOWNLOAD, plain, false, null);
        runDownloader();
        // The stored file holds exactly the bytes the server sent for a short .wav.
        assertArrayEquals(SOUND, Files.readAllBytes(new File(cache.getItemPath(plain)).toPath()));
        assertTrue(cache.isItemCached(plain));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(plain).status);
        assertEquals(AudioCacheService.BROADCAST_DOWNLOADED, lastBroadcast().getAction());
        assertEquals(plain, lastBroadcast().getStringExtra(EXTRA + "FROM_URI"));
        // Without autoplay, the finished download starts no further service.
        assertNull(nextStarted());

        // When fired, this PendingIntent shows up in the started-service queue with the PLAY
        // action, which is how the tests see that autoplay happened.
        PendingIntent play = PendingIntent.getService(app, 0,
                new Intent("com.tallarix.dancehallsoundeffects.audio.action.PLAY").setPackage(app.getPackageName()), 0);
        String played = base + "played.wav";
        start(AudioCacheService.ACTION_DOWNLOAD, played, true, play);
        runDownloader();
        assertTrue(cache.isItemCached(played));
        assertEquals("com.tallarix.dancehallsoundeffects.audio.action.PLAY", nextStarted().getAction());

        // Already cached: nothing is fetched, and the play request still fires.
        start(AudioCacheService.ACTION_DOWNLOAD, plain, true, play);
        idle();
        assertEquals(AudioCacheService.BROADCAST_ALREADY_IN_CACHE, lastBroadcast().getAction());
        assertEquals("com.tallarix.dancehallsoundeffects.audio.action.PLAY", nextStarted().getAction());
        // No foreground notification was recorded for the cache service at any point in this test.
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void cancelStopsTheDownloadAndDropsThePartialFile() throws Exception {
        cancelWhileRunning("big.wav");
    }

    // Shorter than one progress step: the whole file comes back before the cancel is seen.
    @Test
    public void cancelOfAShortDownloadLeavesNoFile() throws Exception {
        cancelWhileRunning("slow.wav");
    }

    /**
     * The download runs on its own thread because the server blocks mid-response; the test waits
     * up to 10 seconds for the first half, cancels through the bound service, and then lets the
     * rest of the response flow.
     */
    private void cancelWhileRunning(String name) throws Exception {
        String url = base + name;
        start(AudioCacheService.ACTION_DOWNLOAD, url, false, null);
        final Intent request = nextStarted();
        final ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create();
        Thread worker = new Thread(() -> downloader.get().onHandleIntent(request));
        worker.start();
        assertTrue(halfSent.await(10, TimeUnit.SECONDS));
        idle();
        // The binder's serviceRef leads back to the running service instance, and cancelDownload
        // is called on that instance the way a bound client would call it.
        AudioCacheService bound = (AudioCacheService) ((ServiceBinder) cache.onBind(null)).serviceRef.get();
        bound.cancelDownload(url);
        // The cancel is sent as a start request for the downloader; Robolectric only records it,
        // so it is handed by hand to the already running instance, with start id 2.
        downloader.get().onStartCommand(nextStarted(), 0, 2);
        // Released only after the cancel is delivered, so the remaining bytes arrive while the
        // cancel is pending.
        resume.countDown();
        // The timed join keeps a stuck worker from hanging the test; the asserts then run either
        // way.
        worker.join(10000);
        downloader.destroy();
        idle();
        // Both sizes end the same way: the item is CANCELLED and nothing is left on disk, whether
        // the cancel was seen mid-stream or only after the whole file had arrived.
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(url).status);
        assertFalse(new File(cache.getItemPath(url)).exists());
        assertFalse(cache.isItemCached(url));
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        String url = base + "gone.wav";
        start(AudioCacheService.ACTION_DOWNLOAD, url, false, null);
        runDownloader();
        File file = new File(cache.getItemPath(url));
        assertTrue(file.exists());
        // The delete goes through the same start-command path as the download, and the idle
        // delivers its DELETED broadcast.
        start(AudioCacheService.ACTION_DELETE, url, false, null);
        idle();
        assertFalse(file.exists());
        assertFalse(cache.isItemCached(url));
        assertEquals(AudioCacheService.BROADCAST_DELETED, lastBroadcast().getAction());
    }

    @Test
    public void failedDownloadsBroadcastTheirMessage() {
        String missing = base + "missing.wav";
        // The server answers this path with 404, so the error broadcast carries the URL under FILE
        // and a message mentioning the status.
        start(AudioCacheService.ACTION_DOWNLOAD, missing, false, null);
        runDownloader();
        assertEquals(AudioCacheService.BROADCAST_ERROR, lastBroadcast().getAction());
        assertEquals(missing, lastBroadcast().getStringExtra(EXTRA + "FILE"));
        assertTrue(lastBroadcast().getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(missing).status);

        // The .html path answers 200 with a text/html body, and the download is still reported as
        // an error that names the content type.
        start(AudioCacheService.ACTION_DOWNLOAD, base + "portal.html", false, null);
        runDownloader();
        assertTrue(lastBroadcast().getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void cacheFileRoundTripsThroughSaverAndLoader() throws IOException {
        // Two entries are set up: one with a path, pinned and DOWNLOADED, and one with only
        // progress 4200 and PAUSED, so both kinds must survive the round trip.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        map.setPath("http://a/1.mp3", "/cache/1.mp3");
        map.setPinned("http://a/1.mp3", true);
        map.setStatus("http://a/1.mp3", CacheItem.Status.DOWNLOADED);
        map.setProgressAndStatus("http://a/2.mp3", 4200, CacheItem.Status.PAUSED);
        // The saver finds the map by file name through this registry and writes the app-private
        // file trip.dat.
        AudioCacheService.registerCache("trip.dat", map);
        Intent save = new Intent().putExtra(EXTRA + "FILENAME", "trip.dat");
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // Clearing the registration means the map read back later must come from the file, not
        // from memory.
        AudioCacheService.registerCache("trip.dat", null);
        Intent loadCache = new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(EXTRA + "FILENAME", "trip.dat");
        cache.onStartCommand(loadCache, 0, 1);
        // The LOAD_CACHE command starts AudioCacheLoader with this request; the test runs it, and
        // the idle delivers the loaded map and the LOADED broadcast.
        Intent load = nextStarted();
        Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        idle();
        // Loaded, the name is no longer in flight, so it can be loaded again.
        cache.onStartCommand(loadCache, 0, 2);
        assertEquals(AudioCacheLoader.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("com.tallarix.dancehallsoundeffects.AudioCacheLoader.broadcast.LOADED", lastBroadcast().getAction());
        AudioCacheMap loaded = AudioCacheService.getCache("trip.dat");
        // The loader produced a new map rather than handing back the saved one.
        assertNotSame(map, loaded);
        CacheItem item = loaded.getItem("http://a/1.mp3");
        assertEquals("/cache/1.mp3", item.path);
        assertTrue(item.pinned);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(CacheItem.Status.PAUSED, loaded.getStatus("http://a/2.mp3"));
        // Saved again, the loaded map (progress included) gives the same bytes.
        Intent again = new Intent().putExtra(EXTRA + "FILENAME", "again.dat");
        AudioCacheService.registerCache("again.dat", loaded);
        Robolectric.buildService(AudioCacheSaver.class, again).create().get().onHandleIntent(again);
        // Equal bytes show that the fields not asserted above, such as the 4200 progress, also
        // came back intact.
        assertArrayEquals(Files.readAllBytes(app.getFileStreamPath("trip.dat").toPath()),
                Files.readAllBytes(app.getFileStreamPath("again.dat").toPath()));
    }
}
