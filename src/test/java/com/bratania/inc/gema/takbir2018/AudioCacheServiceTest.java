/*
 * Drives AudioCacheService under Robolectric against a local HTTP server that serves a fixed
 * 20000-byte track. A test sends an action intent, runs any service the cache started with
 * runStarted, and then waits for the result broadcast with await. Robolectric only records started
 * services, so runStarted builds each one on first use, keeps it in running and hands it the
 * intent. A single startId counter numbers every start command, and the resume latch holds the
 * slow reply partway through until a test releases it.
 */
package com.bratania.inc.gema.takbir2018;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.bratania.inc.gema.takbir2018.CacheItem.Status;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** AudioCacheService's jobs, started by its intents, with the services it starts run as the system would. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * ACS prefixes actions and broadcasts, and EXTRA prefixes the extra names, for example ACS +
     * "broadcast.DOWNLOADED" and EXTRA + "TO_PATH".
     */
    private static final String ACS = "com.bratania.inc.gema.takbir2018.AudioCache.",
            EXTRA = "com.bratania.inc.gema.takbir2018.extra.";
    private static final byte[] AUDIO = new byte[20000];

    static {
        // The fixed seed 7 gives the same bytes on every run, so a cached file can be compared
        // with them byte for byte.
        new Random(7).nextBytes(AUDIO);
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class name, so later intents for the same class reach the same
     * service instance.
     */
    private final Map<String, ServiceController<?>> running = new HashMap<>();
    private final CountDownLatch resume = new CountDownLatch(1);
    private ServiceController<AudioCacheService> cache;
    private HttpServer server;
    private String tmpDir;
    private int startId;

    @Before
    public void setUp() throws IOException {
        // Android points java.io.tmpdir at the app's cache directory when it starts the app.
        tmpDir = System.getProperty("java.io.tmpdir");
        // The original value is kept in tmpDir and restored in tearDown.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // Port 0 lets the system choose a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The same bytes are served three ways: as audio, labelled as an HTML page, and as audio
        // that pauses after 1000 bytes.
        server.createContext("/track.mp3", exchange -> reply(exchange, "audio/mpeg", false));
        server.createContext("/page.mp3", exchange -> reply(exchange, "text/html; charset=utf-8", false));
        server.createContext("/slow.mp3", exchange -> reply(exchange, "audio/mpeg", true));
        server.start();
        cache = Robolectric.buildService(AudioCacheService.class).create();
    }

    @After
    public void tearDown() {
        // Releasing the latch first lets a held reply finish at once instead of waiting out its 10
        // seconds.
        resume.countDown();
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpDir);
    }

    /** Sends the first part of the audio, and with hold the rest only once the test resumes it. */
    private void reply(HttpExchange exchange, String type, boolean hold) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The full length of 20000 bytes is announced up front, so a reply cut off by the hold
        // leaves an incomplete body.
        exchange.sendResponseHeaders(200, AUDIO.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(AUDIO, 0, 1000);
            // The flush gets the first 1000 bytes to the client before the hold, so the download
            // can report progress while it is paused.
            body.flush();
            // If the reply is not resumed within 10 seconds, the remaining 19000 bytes are never
            // sent.
            if (hold && !resume.await(10, TimeUnit.SECONDS))
                throw new IOException("not resumed");
            body.write(AUDIO, 1000, AUDIO.length - 1000);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void send(ServiceController<AudioCacheService> service, String action, String extra, String value) {
        Intent intent = new Intent(ACS + "action." + action, null, app, AudioCacheService.class);
        // For example, "DOWNLOAD" with "FROM_URI" sends the action ACS + "action.DOWNLOAD" with
        // the uri as its one string extra.
        service.withIntent(intent.putExtra(EXTRA + extra, value)).startCommand(0, ++startId);
    }

    /** Hands the intent last started to its service, parcelled as the system does. */
    private void runStarted() throws ClassNotFoundException {
        Intent started = shadowOf(app).getNextStartedService();
        // A round trip through a Parcel gives the service its own unparcelled copy of the intent.
        // The extras class loader then lets parcelable extras of app classes be read back.
        Parcel parcel = Parcel.obtain();
        started.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        intent.setExtrasClassLoader(getClass().getClassLoader());
        parcel.recycle();
        String name = intent.getComponent().getClassName();
        // The service is created on the first intent for its class and reused after that.
        if (!running.containsKey(name))
            running.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
        running.get(name).withIntent(intent).startCommand(0, ++startId);
    }

    /** Delivers broadcasts on the main thread until one with this action has gone out. */
    private Intent await(String action) throws InterruptedException {
        // Polls up to 1000 times with a 10 ms sleep, about 10 seconds, before failing.
        for (int i = 0; i < 1000; i++) {
            // The list is copied before idle(), so a match is returned only once the looper has
            // run the delivery queued for it.
            List<Intent> sent = new ArrayList<>(shadowOf(app).getBroadcastIntents());
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : sent)
                if (action.equals(intent.getAction()))
                    return intent;
            Thread.sleep(10);
        }
        throw new AssertionError("no broadcast " + action);
    }

    /** Asks the cache service to download the path and runs the FileDownloader it starts. */
    private String download(String path) throws ClassNotFoundException {
        String uri = url(path);
        send(cache, "DOWNLOAD", "FROM_URI", uri);
        runStarted();
        return uri;
    }

    /**
     * Collects the STATUS extra of each STATUS_CHANGE broadcast in the order they were sent.
     */
    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if ((ACS + "broadcast.STATUS_CHANGE").equals(intent.getAction()))
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
        return statuses;
    }

    @Test
    public void downloadCachesTheFileAndDeleteRemovesIt() throws Exception {
        String uri = download("/track.mp3");
        File file = new File(await(ACS + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // The downloaded file must sit in the "audio" folder under the app's cache directory.
        assertEquals(new File(app.getCacheDir(), "audio"), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(cache.get().isCached(uri));
        // The exact sequence is required, with no repeated or skipped state.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());

        send(cache, "DELETE", "FROM_URI", uri);
        assertEquals(file.getPath(), await(ACS + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.get().isCached(uri));
    }

    @Test
    public void deleteThatEndsAfterTheServiceIsDestroyedIsStillReported() throws Exception {
        String uri = download("/track.mp3");
        File file = new File(await(ACS + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        // No runStarted follows, so DELETED must come from the cache itself, here even after it
        // has been destroyed.
        send(cache, "DELETE", "FROM_URI", uri);
        cache.destroy();
        assertEquals(file.getPath(), await(ACS + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
    }

    @Test
    public void htmlReplyIsRefused() throws Exception {
        String uri = download("/page.mp3");
        await(ACS + "broadcast.ERROR");
        assertEquals(Status.ERROR, cache.get().getStatus(uri));
        assertFalse(cache.get().isCached(uri));
        // A refused reply must leave no partial file behind.
        assertEquals(0, new File(cache.get().getCacheDirectory()).list().length);
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        String uri = download("/slow.mp3");
        // DOWNLOADING arrives while the slow reply is held after its first 1000 bytes.
        await(ACS + "broadcast.DOWNLOADING");
        cache.get().cancelDownload(uri);
        // Cancelling starts a service, which must run before the held reply is released.
        runStarted();
        // Clearing the earlier broadcasts means the STATUS_CHANGE awaited next is the one caused
        // by the cancel.
        shadowOf(app).clearBroadcastIntents();
        resume.countDown();
        // The downloader broadcasts from its own thread, and Robolectric lists a broadcast before
        // it queues the delivery; the cache's status broadcast comes once the delivery is done.
        await(ACS + "broadcast.STATUS_CHANGE");
        assertEquals(Status.CANCELLED, cache.get().getStatus(uri));
        assertEquals(0, new File(cache.get().getCacheDirectory()).list().length);
    }

    @Test
    public void savedIndexLoadsBack() throws Exception {
        // An index never saved loads empty.
        send(cache, "LOAD_CACHE", "FILENAME", "Audio329134_cache.dat");
        runStarted();
        await(ACS + "broadcast.LOADED");
        String uri = url("/track.mp3");
        AudioCacheService service = cache.get();
        // The entry is filled in by hand, with progress 4200, so the save writes known values.
        service.setStatus(uri, Status.DOWNLOADED);
        service.setDownloaded(uri, true);
        service.setFilePath(uri, service.createFilePath(uri));
        service.setProgress(uri, 4200);
        send(cache, "SAVE_CACHE", "FILENAME", "Audio329134_cache.dat");
        runStarted();
        await(ACS + "broadcast.SAVED");
        // Cleared so that the LOADED awaited after the restart is the restarted service's own.
        shadowOf(app).clearBroadcastIntents();

        // A second service stands for the app started again.
        ServiceController<AudioCacheService> restarted = Robolectric.buildService(AudioCacheService.class).create();
        send(restarted, "LOAD_CACHE", "FILENAME", "Audio329134_cache.dat");
        runStarted();
        await(ACS + "broadcast.LOADED");
        AudioCacheService loaded = restarted.get();
        assertTrue(loaded.isCached(uri));
        assertEquals(Status.DOWNLOADED, loaded.getStatus(uri));
        // createFilePath gives the same path for the uri in both instances, so the loaded path can
        // be checked against it.
        assertEquals(service.createFilePath(uri), loaded.getFilePath(uri));
        assertEquals(4200, loaded.getItem(uri).progress);
    }
}
