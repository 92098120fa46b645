/*
 * Runs the ad library's network side against a local HTTP server that each test starts under a
 * fresh app id. It covers fetching the ad list with its commands, downloading creatives into the
 * session cache (including resumed downloads), the check request that picks among cached ads, the
 * error code each failing answer produces, and the beacon, tracker, error-report and exception-log
 * requests. Each test clears the library's singleton through AdManagerTest.setInstance before and
 * after, so AdManager.initialize builds a new container. A second clear and initialize inside a
 * test acts as a restart that reads the same files folder. Background work is awaited by polling a
 * condition while idling the main looper.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.AdServer;

/**
 * The ad list, creatives, check, beacons and reports against the ad server stand-in. The library
 * cannot be shut down: each test is an app of its own, whose server refuses earlier tests' apps.
 */
@RunWith(RobolectricTestRunner.class)
public class AdFetchTest {
    /**
     * Slot s1 accepts format code 1, which AdManagerTest shows is parsed as W320_H180.
     */
    private static final String CONFIG = "{\"formats\":[{\"name\":\"s1\",\"supportedFormats\":[1]}]}";
    private static int apps;
    /**
     * JUnit makes a new instance for every test method, so each test gets its own id (fetch1,
     * fetch2 and so on) and its own server.
     */
    private final String app = "fetch" + ++apps;
    private AdServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // The server is up before any initialize, because initialize starts fetching the ad list;
        // tests put their responses on it before they call initialize.
        server = AdServer.start(app);
        context = RuntimeEnvironment.getApplication();
        // Without this, initialize could keep the previous test's instance, and container would
        // hold that test's state.
        AdManagerTest.setInstance(null);
    }

    @After
    public void tearDown() throws Exception {
        AdManagerTest.setInstance(null);
        server.stop();
        // Both properties are cleared because a system property set by one test would otherwise
        // carry over into the next.
        System.clearProperty("com.elvovia.ad.server");
        System.clearProperty("gms.adid.none");
    }

    private AdSdkContainer initialize() {
        AdManager.initialize(context, new FiveAdConfig(app));
        // Each call yields a new container only after the singleton has been cleared, which is why
        // the restart steps clear it first.
        return AdManager.getInstance().container;
    }

    /**
     * Checks the condition before the deadline, so a condition already true passes even after the
     * 10 s; otherwise it fails with "timed out" once 10 s have gone by.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle(); // loadAd answers on the main thread
            // The 20 ms sleep gives the library's download and network threads time to make
            // progress between looper idles.
            Thread.sleep(20);
        }
    }

    /** A W320_H180 ad of slot s1 whose creative is the path. */
    private String ad(String adType, int id, String path) {
        // The ad's AdInfo is (1, 1, id); expireTimeMs is Long.MAX_VALUE, so the ad never expires;
        // the card maps slot s1 to element 7, whose countCircle state 1 the first test expects as
        // PAUSE_RESUME.
        return "{\"adType\":\"" + adType + "\",\"videoSize\":{\"name\":1,\"version\":1,\"id\":" + id + "},"
                + "\"startTimeMs\":0,\"expireTimeMs\":" + Long.MAX_VALUE + ",\"priority\":1,"
                + "\"adSource\":{\"width\":320,\"height\":180},\"mainLink\":{\"url\":\"" + server.url(path) + "\"},"
                + "\"cardList\":[{\"unit\":\"s1\",\"value\":7}],"
                + "\"elementList\":[{\"id\":7,\"countCircle\":{\"state\":{\"state\":1,\"delay\":500}}}]}";
    }

    private static String list(String commands, String... ads) {
        // commands is inserted as raw JSON, so an empty string gives an empty command array; the
        // ads are joined with commas.
        return "{\"mediaConfig\":" + CONFIG + ",\"commands\":[" + commands + "],\"ads\":[" + String.join(",", ads) + "]}";
    }

    private static byte[] bytes(int n) {
        // Fills the array with a position-dependent pattern, so a resumed file that repeats or
        // shifts bytes fails assertArrayEquals; for example index 40 holds (byte) 280, which is
        // 24.
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (i * 7);
        }
        return b;
    }

    private CacheEntry entry(AdSdkContainer c, String path) {
        // Returns null until the library has started caching that URL, which is why the await
        // lambdas check for null first.
        return c.sessionStore.getEntry(AdResponse.createLink(server.url(path)));
    }

    @Test
    public void refreshDownloadsTwoAdsAndAStartServesThemFromTheCache() throws Exception {
        final byte[] a = bytes(70000);
        // The PUT command gives ad 2 priority 5 in slot s1, above the priority 1 both ads carry,
        // so the requestAd below picks ad 2.
        server.put("/a.mp4", a).put("/b.mp4", bytes(1000)).put("/ad", list(
                "{\"type\":\"PUT\",\"key\":\"s1\",\"values\":[{\"adInfo\":{\"name\":1,\"version\":1,\"id\":2},\"priority\":5}]}",
                ad("ta", 1, "/a.mp4"), ad("tb", 2, "/b.mp4")));
        final AdSdkContainer first = initialize();
        await(() -> entry(first, "/a.mp4") != null && entry(first, "/a.mp4").complete
                && entry(first, "/b.mp4") != null && entry(first, "/b.mp4").complete);
        // The whole 70000 bytes arrived intact.
        assertArrayEquals(a, Files.readAllBytes(new File(entry(first, "/a.mp4").filePath).toPath()));
        // A _SUCCESS file beside the creative marks the download as finished.
        assertTrue(new File(entry(first, "/a.mp4").filePath + "_SUCCESS").exists());
        Result<AdManifestState> chosen = first.adRequestHandler.requestAd(FiveAdFormat.W320_H180, "s1");
        assertEquals(new AdInfo(1, 1, 2), chosen.value.manifest.videoSize);
        assertEquals(AdResponse.Element.ElementState.PAUSE_RESUME, chosen.value.manifest.elementList.get(0).countCircle.state.state);

        // The server picks ad 1 of the two the check lists.
        server.put("/chk", "{\"movie\":{\"name\":1,\"version\":1,\"id\":1}}");
        // loadAd answers through the listener on the main thread, so the result is collected here
        // and awaited while the looper is idled.
        final AtomicReference<AdManifestState> loaded = new AtomicReference<>();
        first.adRequestHandler.loadAd(first.requestController, FiveAdFormat.W320_H180, "s1", new ResourceListener() {
            @Override
            public void onLoaded(AdManifestState ad) {
                loaded.set(ad);
            }

            @Override
            public void onError(MediaErrorType error) {
            }
        });
        await(() -> loaded.get() != null);
        // The check answer overrides requestAd's pick: loadAd returns ad 1 although ad 2 has the
        // higher priority.
        assertEquals(new AdInfo(1, 1, 1), loaded.get().manifest.videoSize);
        // The check request names both cached ads in order, each ending in its adType.
        assertEquals("1.1.1.0.4.ta,1.1.2.0.4.tb", server.await("/chk", 1, 0).param("ads"));

        // A new start: both ads come from the cache; the new list removes ad 1.
        server.put("/ad", list("{\"type\":\"REMOVE\",\"ad\":{\"name\":1,\"version\":1,\"id\":1}}", ad("tb", 2, "/b.mp4")));
        // Restart: clearing the instance makes initialize build a new container from the files
        // left on disk.
        AdManagerTest.setInstance(null);
        final AdSdkContainer second = initialize();
        // Succeeds at once, before the new list is answered, because ads and creatives are
        // reloaded from the folder.
        assertTrue(second.adRequestHandler.requestAd(FiveAdFormat.W320_H180, "s1").success);
        // The second list request reports both cached ads in cc; the pattern accepts them in
        // either order.
        assertTrue(server.await("/ad", 2, 10000).param("cc").matches("1-1-[12],1-1-[12]"));
        File dir = new File(context.getFilesDir(), "com.elvovia.ad");
        // the ad leaves the repository before its stored response is deleted
        await(() -> !second.adRequestHandler.getAds().contains(new AdInfo(1, 1, 1))
                && !new File(dir, "ta.response.json").exists());
        assertTrue(new File(dir, "tb.response.json").exists());
        assertEquals(new AdInfo(1, 1, 2), second.adRequestHandler.requestAd(FiveAdFormat.W320_H180, "s1").value.manifest.videoSize);
        // Each creative was fetched exactly once over both starts, so the second start served them
        // from the cache.
        assertEquals(1, server.requests("/a.mp4").size());
        assertEquals(1, server.requests("/b.mp4").size());
    }

    @Test
    public void aBrokenOffDownloadResumesWhereItStopped() throws Exception {
        byte[] c = bytes(100000);
        // breakOff stops the first answer for the creative at 40000 of its 100000 bytes, as the
        // receivedBytes check then shows.
        server.put("/c.mp4", c).breakOff("/c.mp4", 40000).put("/ad", list("", ad("tc", 3, "/c.mp4")));
        final AdSdkContainer first = initialize();
        await(() -> entry(first, "/c.mp4") != null && entry(first, "/c.mp4").receivedBytes == 40000);
        // The partial entry is kept but not marked complete.
        assertFalse(entry(first, "/c.mp4").complete);

        AdManagerTest.setInstance(null);
        final AdSdkContainer second = initialize();
        await(() -> entry(second, "/c.mp4").complete);
        // The second request asks only for the missing part, starting at byte 40000.
        assertEquals("bytes=40000-", server.requests("/c.mp4").get(1).range);
        // The 40000 stored bytes plus the 60000 resumed bytes equal the whole file.
        assertArrayEquals(c, Files.readAllBytes(new File(entry(second, "/c.mp4").filePath).toPath()));
    }

    @Test
    public void aResumeAnsweredWithTheWholeFileStartsTheFileAgain() throws Exception {
        // A creative host that ignores Range: it breaks off its first answer, then sends the whole file.
        final byte[] e = bytes(100000);
        final List<String> ranges = Collections.synchronizedList(new ArrayList<>());
        // A separate server on a free port: it records each request's Range header and always
        // answers 200, never 206.
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        plain.createContext("/", x -> {
            ranges.add(x.getRequestHeaders().getFirst("Range"));
            boolean cut = ranges.size() == 1;
            // A length of 0 makes the first answer chunked, so the client learns of no size before
            // the exchange is cut after 40000 bytes.
            x.sendResponseHeaders(200, cut ? 0 : e.length);
            x.getResponseBody().write(e, 0, cut ? 40000 : e.length);
            if (cut) {
                x.getResponseBody().flush();
                throw new IOException("broken off");
            }
            x.close();
        });
        plain.start();
        try {
            final String url = "http://127.0.0.1:" + plain.getAddress().getPort() + "/e.mp4";
            final AdResponse.Link link = AdResponse.createLink(url);
            // The ad's creative link is swapped for the separate server's URL, so the download
            // goes there.
            server.put("/ad", list("", ad("te", 5, "/e.mp4").replace(server.url("/e.mp4"), url)));
            final AdSdkContainer first = initialize();
            await(() -> first.sessionStore.getEntry(link) != null && first.sessionStore.getEntry(link).receivedBytes == 40000);
            AdManagerTest.setInstance(null);
            final AdSdkContainer second = initialize();
            await(() -> second.sessionStore.getEntry(link).complete);
            // The library still asked to resume from byte 40000.
            assertEquals("bytes=40000-", ranges.get(1));
            // The answer was a full 200 body, so the file must have been restarted: keeping the
            // 40000-byte prefix would leave 140000 bytes and fail this check.
            assertArrayEquals(e, Files.readAllBytes(new File(second.sessionStore.getEntry(link).filePath).toPath()));
        } finally {
            plain.stop(0);
        }
    }

    @Test
    public void eachFailingStatusReachesItsErrorCode() throws Exception {
        final AdSdkContainer c = initialize();
        // With no list put on the server, the first refresh ends in NO_FILL.
        expect(c, MediaErrorType.NO_FILL);
        // The list is unreadable JSON: "{".
        server.put("/ad", "{");
        refresh(c, MediaErrorType.NETWORK_RESPONSE_ERROR);
        server.status("/ad", 403);
        refresh(c, MediaErrorType.BAD_APP_ID);
        server.status("/ad", 404);
        refresh(c, MediaErrorType.NETWORK_CLIENT_ERROR);
        server.status("/ad", 503);
        refresh(c, MediaErrorType.NETWORK_SERVER_ERROR);
        // With the server stopped, the request cannot connect.
        server.stop();
        refresh(c, MediaErrorType.NETWORK_CONNECTION_ERROR);
    }

    /**
     * Each step awaits a code different from the one before, so the wait cannot pass on a stale
     * lastError.
     */
    private static void refresh(AdSdkContainer c, MediaErrorType expected) throws Exception {
        c.requestController.refresh();
        expect(c, expected);
    }

    private static void expect(final AdSdkContainer c, final MediaErrorType expected) throws Exception {
        // Only the latest error is checked, so a code that was set and then replaced before a poll
        // is missed.
        await(() -> c.lastError.get() == expected);
    }

    @Test
    public void beaconTrackerErrorReportAndExceptionLogReachTheServer() throws Exception {
        // Set before initialize; the later assertion shows the beacon then carries the stored UUID
        // instead of an advertising id.
        System.setProperty("gms.adid.none", "true");
        AdSdkContainer c = initialize();
        // Builds the ad's state straight from the parsed JSON, with no download, just to give the
        // reports an ad to describe.
        AdManifestState state = AdManifestState.create(c.parser.parse(ad("td", 4, "/d.mp4")), c.sessionStore, c.cacheRegistry);

        // The impression goes out as a /bc beacon whose tp is "1" and whose sl is the slot.
        c.requestController.trackEvent(state, FiveAdFormat.W320_H180, new CacheFileName("f"), "s1", 5L, true, 0, EventType.IMPRESSION, ScreenMode.NORMAL, null);
        c.requestController.requestCustom(server.url("/track?e=imp"));
        // The error report is a POST whose body is the message and whose dc is the error type's
        // code.
        c.requestController.sendErrorReport(null, "s1", MediaErrorType.BAD_SLOT_ID, "no slot", state, FiveAdFormat.W320_H180, 5L, true, 0);
        ErrorReporter.reportError(new IllegalStateException("boom"));

        // Waits up to 10 s for the first beacon.
        AdServer.Request beacon = server.await("/bc", 1, 10000);
        assertNotNull(beacon);
        assertEquals("1", beacon.param("tp"));
        assertEquals("s1", beacon.param("sl"));
        // No advertising id: the stored UUID stands in.
        assertEquals(PreferenceManager.getDefaultSharedPreferences(context).getString("com.elvovia.ad.uuid", null), beacon.param("ty"));
        assertEquals("imp", server.await("/track", 1, 10000).param("e"));
        AdServer.Request error = server.await("/err", 1, 10000);
        assertEquals("POST", error.method);
        assertEquals("no slot", error.body);
        assertEquals("" + MediaErrorType.BAD_SLOT_ID.code, error.param("dc"));
        // Failures of earlier tests' libraries are logged here too.
        await(() -> server.requests("/ander").stream().anyMatch(r -> r.method.equals("POST") && r.body.contains("IllegalStateException: boom")));
    }
}
