/*
 * Robolectric tests drive AudioCacheService through start intents and read its results from local
 * broadcasts and from its bound instance. A local HTTP server serves an audio body and an HTML
 * page. Each test starts with a service that is bound the way a screen binds it and switched to a
 * cache file. send() starts a command and then runs each IntentService the app started, because
 * Robolectric does not run them, and awaitBroadcast() then polls the collected broadcasts.
 */
package com.quaririx.eid.al.fitr.takbeer.mecca.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Every action, broadcast and extra name starts with the app's package prefix.
     */
    private static final String PREFIX = "com.quaririx.eid.al.fitr.takbeer.mecca.offline.";
    private static final String CACHE_FILE = "audio_cache.dat";
    /**
     * This is the body served for /takbeer.mp3, and a download must leave exactly these bytes on
     * disk.
     */
    private static final byte[] AUDIO = {'I', 'D', '3', 4, 0, 0, 1, 2, 3, 4, 5};

    /**
     * Holds each local broadcast that matches the filter, in arrival order, and is cleared after
     * each service start.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /**
     * Each startCommand gets a new, increasing start id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and url() reads that port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/takbeer.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.createContext("/page.html", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            // The page is served as text/html, so a download of this path is expected to fail.
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("<html>".getBytes());
            exchange.close();
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Adds one action for each broadcast the tests wait for, and the default category is added
        // so that broadcasts carrying it still match the filter.
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"})
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        startService(CACHE_FILE);
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Sets the registration for CACHE_FILE to null, as the tests also do before starting a
        // fresh service, so one test's cache map does not reach the next test.
        AudioCacheService.registerCacheMap(CACHE_FILE, null);
    }

    /** Creates and binds the service as a screen does, and selects its cache file, if any. */
    private void startService(String cacheFile) {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // Takes the service instance that the binder hands out, which is the instance a bound
        // screen would use.
        service = (AudioCacheService) ((ServiceBinder) controller.get().onBind(null)).service.get();
        // With null, no cache file is chosen; otherwise the services the switch started are run,
        // and the broadcasts are then cleared so each test sees only its own.
        if (cacheFile != null)
            service.switchCache(cacheFile);
        runStartedServices();
        broadcasts.clear();
    }

    private void send(String action, String fromUri) {
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(PREFIX + "extra.FROM_URI", fromUri);
        // Delivers the intent the way the system would, then runs whatever the command started.
        controller.withIntent(intent).startCommand(0, ++startId);
        runStartedServices();
    }

    /** Does the host's part: runs each service the app started, and delivers the broadcasts. */
    private void runStartedServices() {
        Intent intent;
        // Loops until nothing is left to start, so services started by handled ones also run. Each
        // service is created, handled and destroyed at once, and the main looper is idled so its
        // broadcasts arrive.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends IntentService> type =
                        Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
                Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Intent awaitBroadcast(String action) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about five seconds, and returns null if the action never
        // arrives, so a null check waits the full time.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent intent : broadcasts)
                if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + action))
                    return intent;
            Thread.sleep(10);
        }
        return null;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private File download() throws Exception {
        send("DOWNLOAD", url("/takbeer.mp3"));
        Intent downloaded = awaitBroadcast("DOWNLOADED");
        assertNotNull(downloaded);
        assertEquals(url("/takbeer.mp3"), downloaded.getStringExtra(PREFIX + "extra.FROM_URI"));
        // DOWNLOADED carries the source URL and the path the file was written to.
        return new File(downloaded.getStringExtra(PREFIX + "extra.TO_PATH"));
    }

    @Test
    public void downloadKeepsTheFileInTheCache() throws Exception {
        File file = download();
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(service.isInCache(url("/takbeer.mp3")));
        assertEquals(file.getPath(), service.getFilePath(url("/takbeer.mp3")));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(url("/takbeer.mp3")).state);
    }

    @Test
    public void savedCacheLoadsBackInANewService() throws Exception {
        File file = download();
        Intent save = new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class);
        controller.withIntent(save).startCommand(0, ++startId);
        runStartedServices();
        // SAVE_CACHE answers with SAVED, naming the selected cache file.
        assertEquals(CACHE_FILE, awaitBroadcast("SAVED").getStringExtra(PREFIX + "extra.FILENAME"));

        controller.destroy();
        // The old service is gone and the registration is cleared, so what the next service knows
        // has to come from the saved file.
        AudioCacheService.registerCacheMap(CACHE_FILE, null);
        startService("other_cache.dat");
        // The other cache file does not know the URL until the service switches back to CACHE_FILE
        // and loads it.
        assertFalse(service.isInCache(url("/takbeer.mp3")));
        service.switchCache(CACHE_FILE);
        runStartedServices();
        assertNotNull(awaitBroadcast("LOADED"));
        assertTrue(service.isInCache(url("/takbeer.mp3")));
        assertEquals(file.getPath(), service.getFilePath(url("/takbeer.mp3")));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        File file = download();
        send("DELETE", url("/takbeer.mp3"));
        Intent deleted = awaitBroadcast("DELETED");
        // DELETED carries the same path that DOWNLOADED gave.
        assertEquals(file.getPath(), deleted.getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isInCache(url("/takbeer.mp3")));
    }

    @Test
    public void downloadOfAPageInsteadOfAudioFails() throws Exception {
        send("DOWNLOAD", url("/page.html"));
        assertNotNull(awaitBroadcast("ERROR"));
        // This check waits the whole polling time, because no DOWNLOADED broadcast should come.
        assertNull(awaitBroadcast("DOWNLOADED"));
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url("/page.html")).state);
        // The item still has a file path in the error state, but no file exists at that path.
        assertFalse(new File(service.getFilePath(url("/page.html"))).exists());
    }

    @Test
    public void downloadOfACachedFileEndsTheDownloadNotification() throws Exception {
        download();
        send("DOWNLOAD", url("/takbeer.mp3"));
        assertNotNull(awaitBroadcast("ALREADY_IN_CACHE"));
        // A download of a cached URL broadcasts ALREADY_IN_CACHE and ends the foreground state.
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void downloadBeforeACacheFileIsChosenStaysInIt() throws Exception {
        controller.destroy();
        AudioCacheService.registerCacheMap(CACHE_FILE, null);
        // With no cache file chosen, the download still has to be known after the switch to
        // CACHE_FILE, and with the same path.
        startService(null);
        File file = download();
        service.switchCache(CACHE_FILE);
        runStartedServices();
        assertTrue(service.isInCache(url("/takbeer.mp3")));
        assertEquals(file.getPath(), service.getFilePath(url("/takbeer.mp3")));
    }
}
