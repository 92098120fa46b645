/*
 * Drives the three inline ad views (W320_H180, W300_H250 and InFeed) through their public API.
 * serve builds one ad with four trackers, puts the creative and the list on a per-test AdServer,
 * starts the library on an activity and waits until the ad can be requested. load then attaches
 * the view and waits for the listener's load event. Playback moves only as pump advances the main
 * looper in 100 ms steps, which matches the paused Choreographer's frame delay, while the codec
 * shadows copy input to output. The test supplies the TextureView's surface itself. Listener
 * callbacks are recorded in events and compared as exact sequences; beacons and trackers are read
 * back from the server's request log.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaCodec;

import host.AdServer;

/**
 * The inline formats from their public constructors, with ads served by the ad server stand-in
 * and ad.mp4 (1 s) played through the codec engine as VideoPlaybackTest does: load, layout,
 * playback beacons and trackers, pause and resume, the end card the ad asks for, click by
 * redirect type, sound, replay, and a load with no ad.
 */
@RunWith(RobolectricTestRunner.class)
public class InlineAdTest {
    private static int apps;
    /**
     * A new test instance per method gives each test a distinct app id and server.
     */
    private final String app = "inline" + ++apps;
    /**
     * Callbacks append their names in call order; an error records its code, as in "error
     * NO_CACHED_AD".
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private AdServer server;
    private Activity activity;

    private final FiveAdListener listener = new FiveAdListener() {
        public void onFiveAdClick(FiveAdInterface ad) { events.add("click"); }
        public void onFiveAdClose(FiveAdInterface ad) { events.add("close"); }
        public void onFiveAdError(FiveAdInterface ad, ErrorCode code) { events.add("error " + code); }
        public void onFiveAdLoad(FiveAdInterface ad) { events.add("load"); }
        public void onFiveAdPause(FiveAdInterface ad) { events.add("pause"); }
        public void onFiveAdReplay(FiveAdInterface ad) { events.add("replay"); }
        public void onFiveAdResume(FiveAdInterface ad) { events.add("resume"); }
        public void onFiveAdStart(FiveAdInterface ad) { events.add("start"); }
        public void onFiveAdViewThrough(FiveAdInterface ad) { events.add("viewThrough"); }
    };

    @Before
    public void setUp() throws Exception {
        server = AdServer.start(app);
        AdManagerTest.setInstance(null);
        // With the Choreographer paused and a 100 ms frame delay, frames run only as looper time
        // advances, which is the step pump takes.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(100));
        // Both decoders copy each input buffer to the output unchanged, so the real ad.mp4 plays
        // without decoding.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
        new AudioTrack(AudioManager.STREAM_MUSIC, 22050, 4, 2, 1024, AudioTrack.MODE_STREAM).release();
        // setup takes the activity through create, start and resume, so views added to its content
        // are laid out.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        AdManagerTest.setInstance(null);
        server.stop();
        System.clearProperty("com.elvovia.ad.server");
    }

    /**
     * Serves one ad of slot s1 (none when element is null) in the format, with the 25/50/75/100%
     * trackers, and starts the library; returns once the ad can be shown.
     */
    private AdSdkContainer serve(FiveAdFormat format, String adFields, String element) throws Exception {
        // The ad lasts 1000 ms and carries priority 1000; each tracker URL ends in its name (25,
        // 50, 75, 100), so assertPlayed can tell the four apart.
        String ad = "{\"adType\":\"t\",\"videoSize\":{\"name\":1,\"version\":1,\"id\":1},\"startTimeMs\":0,"
                + "\"expireTimeMs\":" + Long.MAX_VALUE + ",\"priority\":1000,\"durationMs\":1000,"
                + "\"mainLink\":{\"url\":\"" + server.url("/ad.mp4") + "\"}," + adFields + ",\"trackerList\":["
                + tracker(2, "25") + "," + tracker(3, "50") + "," + tracker(4, "75") + "," + tracker(5, "100") + "],"
                + "\"cardList\":[{\"unit\":\"s1\",\"value\":7}],\"elementList\":[{\"id\":7," + element + "}]}";
        // ad.mp4 is read from the test resources next to this class.
        try (InputStream in = getClass().getResourceAsStream("ad.mp4")) {
            server.put("/ad.mp4", in.readAllBytes());
        }
        // When element is null the ads array is empty, so the slot is configured but has nothing
        // to show.
        server.put("/ad", "{\"mediaConfig\":{\"formats\":[{\"name\":\"s1\",\"supportedFormats\":[" + format.getCode()
                + "],\"config\":{\"enabled\":true}}]},\"ads\":[" + (element == null ? "" : ad) + "]}");
        AdManager.initialize(activity, new FiveAdConfig(app));
        AdSdkContainer c = AdManager.getInstance().container;
        long end = System.currentTimeMillis() + 10000;
        // With an ad, waits until requestAd succeeds, which needs the list and the creative;
        // without one, waits only for the media config. The loop sleeps without idling the looper,
        // so it relies on the library's own threads.
        while (element != null ? !c.adRequestHandler.requestAd(format, "s1").success : c.mediaConfigRef.get() == null) {
            assertTrue("not served", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        return c;
    }

    private String tracker(int event, String name) {
        // A tracker for the given event number; the URL's e parameter carries the name.
        return "{\"event\":" + event + ",\"url\":\"" + server.url("/t?e=" + name) + "\"}";
    }

    // A movie part: loop mode, end card and the end card's settings.
    private static String movie(int loopMode, int anchorMode, String part) {
        // Joins the loop mode, anchor mode and the given end-card JSON into one movie object.
        return "\"movie\":{\"loopMode\":" + loopMode + ",\"anchorMode\":" + anchorMode + "," + part + "}";
    }

    private <T extends View & FiveAdInterface> T load(T view) throws Exception {
        // The listener is set before loadAd so the load event is recorded.
        view.setListener(listener);
        view.loadAd();
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
        // Adding the view to the activity's content lets it be measured and drawn while pump waits
        // for load.
        pump(() -> events.contains("load"));
        return view;
    }

    // Robolectric's TextureView never reports its surface: the test does, then plays to the end.
    private AdOverlayView play(ViewGroup root, boolean pauseAndResume) throws Exception {
        // The first overlay in the tree; pump waits until it has created its TextureView.
        AdOverlayView player = find(root, AdOverlayView.class);
        pump(() -> player.textureView != null);
        // A 64 by 48 surface is enough to start decoding.
        player.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 64, 48);
        if (pauseAndResume) {
            // Hidden, the player pauses; paused meanwhile through setPaused, it stays so when shown
            // again, until setPaused(false) resumes it.
            pump(() -> player.getPosition() >= 300);
            root.setVisibility(View.INVISIBLE);
            // Waits until the hidden player's playState reads 4.
            pump(() -> player.playState == 4);
            player.setPaused(true);
            root.setVisibility(View.VISIBLE);
            // Three ticks, 300 ms, with no early stop, give a wrong resume time to show up.
            pump(() -> false, 3);
            // Showing the view again sends no resume while setPaused(true) holds.
            assertEquals(Arrays.asList("load", "start", "pause"), events);
            player.setPaused(false);
        }
        // Plays on to the end of the ad.
        pump(() -> events.contains("viewThrough"));
        return player;
    }

    private static <T> T find(View root, Class<T> type) {
        // Returns null when no view of the type is found.
        List<T> all = findAll(root, type);
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * Walks the tree depth first and puts each parent before its children, so the result follows
     * layout order.
     */
    private static <T> List<T> findAll(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }

    // The event codes (tp) of the beacons received, in order.
    private List<String> beacons() {
        List<String> codes = new ArrayList<>();
        // Keeps the server's arrival order of /bc requests.
        for (AdServer.Request r : server.requests("/bc")) {
            codes.add(r.param("tp"));
        }
        return codes;
    }

    private void awaitBeacon(EventType type) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Each round advances the looper one 100 ms tick; fails after 10 s of real time.
        while (!beacons().contains("" + type.code)) {
            assertTrue("no beacon " + type, System.currentTimeMillis() < end);
            pump(() -> false, 1);
        }
    }

    private void assertPlayed() throws Exception {
        // All four beacons must arrive; their order is not checked.
        for (EventType type : new EventType[] {EventType.LOAD, EventType.IMPRESSION, EventType.VIEW_THROUGH, EventType.VIMP}) {
            awaitBeacon(type);
        }
        // Each tracker once (three threads send them).
        server.await("/t", 4, 10000);
        List<String> trackers = new ArrayList<>();
        // The trackers may arrive in any order, so they are sorted as strings: "100" sorts before
        // "25".
        for (AdServer.Request r : server.requests("/t")) {
            trackers.add(r.param("e"));
        }
        Collections.sort(trackers);
        assertEquals(Arrays.asList("100", "25", "50", "75"), trackers);
    }

    // A child's frame inside the view, in its parent's coordinates.
    private static void assertInside(View child, ViewGroup view) {
        // The message shows the child's left and top if it falls outside the view.
        assertTrue(child.getLeft() + "," + child.getTop(), child.getLeft() >= 0 && child.getTop() >= 0
                && child.getRight() <= view.getWidth() && child.getBottom() <= view.getHeight());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void w320h180PlaysPausesEndsOnTheLastFrameAndOpensTheBrowser() throws Exception {
        // Under xhdpi the density is 2; the count circle and the end card follow in one element.
        AdSdkContainer c = serve(FiveAdFormat.W320_H180, "\"adSource\":{\"width\":320,\"height\":180}",
                "\"countCircle\":{\"state\":{\"state\":2},\"style\":{\"horizontal\":1,\"vertical\":1,\"mode\":1}},"
                        + movie(0, 3, "\"size\":{\"maxSize\":{\"left\":0,\"top\":0,\"width\":320,\"height\":180}}"));
        // The request's device keys; the default width is 320 dp at the display's density 2.
        AdServer.Request list = server.requests("/ad").get(0);
        // The density is sent with three decimals.
        assertEquals("2.000", list.param("dpr"));
        assertEquals(Build.MODEL, list.param("dv"));
        assertEquals(Build.VERSION.RELEASE, list.param("pv"));
        assertEquals(Locale.getDefault().toString(), list.param("l"));
        FiveAdW320H180 view = load(new FiveAdW320H180(activity, "s1"));
        assertEquals(FiveAdState.LOADED, view.getState());
        pump(() -> view.getWidth() > 0);
        // 320 by 180 dp at density 2 gives 640 by 360 px.
        assertEquals(640, view.getWidth());
        assertEquals(360, view.getHeight());
        // The overlay and the click, close and sound buttons in the corners.
        assertEquals(4, view.getChildCount());
        assertTrue(view.getChildAt(0) instanceof AdOverlayView);
        // Child 2 ends at the right edge: 60 px (30 dp) wide, its left is 640 − 60 = 580.
        assertEquals(640 - 60, view.getChildAt(2).getLeft());
        // Child 3 sits at the bottom: its top is 360 − 60 = 300.
        assertEquals(360 - 60, view.getChildAt(3).getTop());

        // Hides, pauses, shows and resumes the ad on the way to its end.
        play(view, true);
        assertEquals(Arrays.asList("load", "start", "pause", "resume", "viewThrough"), events);
        assertEquals(FiveAdState.SHOWING, view.getState());
        assertPlayed();
        awaitBeacon(EventType.PAUSE);
        awaitBeacon(EventType.RESUME);

        // The last frame stays with a click area and the end card's own corner buttons.
        AdOverlayView overlay = find(view, AdOverlayView.class);
        // The click area is the overlay's last child and covers the full 640 px width.
        View clickArea = overlay.getChildAt(overlay.getChildCount() - 1);
        assertEquals(640, clickArea.getWidth());
        // The end card brings its own buttons, yet the view still has four children, all checked
        // to lie inside it.
        assertEquals(4, view.getChildCount());
        for (int i = 1; i < 4; i++) {
            assertInside(view.getChildAt(i), view);
        }

        // The sound button: muted and kept in the user config.
        view.getChildAt(3).performClick();
        assertFalse(view.isSoundEnabled());
        assertFalse(overlay.isSoundOn());
        assertFalse(AdManager.getInstance().isSoundEnabled());
        // flush lets the config be written; pump polls the file, which reads as empty while it is
        // missing.
        c.requestController.flush();
        File config = new File(activity.getFilesDir(), "com.elvovia.ad/user_config.txt");
        pump(() -> read(config).equals("soundEnabled:DISABLED\n"));

        clickArea.performClick();
        pump(() -> events.contains("click"));
        // The click opens the browser on a /bc beacon URL whose tp is the REDIRECT code.
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("/bc", opened.getData().getPath());
        assertEquals("" + EventType.REDIRECT.code, opened.getData().getQueryParameter("tp"));
        assertEquals("0.000", opened.getData().getQueryParameter("v"));

        // The end card's close button closes the ad.
        view.getChildAt(1).performClick();
        pump(() -> events.contains("close"));
        assertEquals(FiveAdState.CLOSED, view.getState());
        // Closing removes every child and sends a CLOSE beacon.
        assertEquals(0, view.getChildCount());
        awaitBeacon(EventType.CLOSE);
    }

    @Test
    public void w300h250PausesOnTapAndItsInstallPromptOpensTheApp() throws Exception {
        // redirectType 3 with an intent: landing URL; the end card carries a title and a label.
        serve(FiveAdFormat.W300_H250, "\"adSource\":{\"width\":300,\"height\":250},\"redirectType\":3,"
                        + "\"landingUrl\":\"intent://open#Intent;scheme=app;package=com.example.app;end\"",
                "\"progressBar\":{\"state\":{\"state\":1}}," + movie(0, 1, "\"text\":{\"text\":\"Get the app\",\"label\":\"Free\"}"));
        // A width of 240 keeps the 300:250 shape, so the height is 240 × 250 / 300 = 200.
        FiveAdW300H250 view = load(new FiveAdW300H250(activity, "s1", 240));
        pump(() -> view.getWidth() > 0);
        assertEquals(200, view.getHeight());
        AdOverlayView player = find(view, AdOverlayView.class);
        pump(() -> player.textureView != null);
        // The surface is supplied by hand here, as in play.
        player.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 64, 48);
        // A tap pauses, the next resumes.
        pump(() -> player.getPosition() >= 300);
        // A tap on the video pauses it; the position then stays fixed over three ticks.
        player.textureView.performClick();
        pump(() -> events.contains("pause"));
        int paused = player.getPosition();
        pump(() -> false, 3);
        assertEquals(paused, player.getPosition());
        // A second tap resumes it and the ad plays to its end.
        player.textureView.performClick();
        pump(() -> events.contains("viewThrough"));
        assertEquals(Arrays.asList("load", "start", "pause", "resume", "viewThrough"), events);
        assertPlayed();

        // The install end card shows an alert dialog titled with the end card's text.
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals("Get the app", shadowOf(prompt).getTitle().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pump(() -> events.contains("click"));
        // The intent: URI is parsed into data, package and the browsable category.
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals("app://open", opened.getDataString());
        assertEquals("com.example.app", opened.getPackage());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
        awaitBeacon(EventType.REDIRECT);
    }

    @Test
    public void inFeedFillsItsPageFromTheCacheShowsTheHtmlEndCardAndReplays() throws Exception {
        // The icon and the background image are served, so both can be cached as files.
        server.put("/icon.png", new byte[] {1}).put("/bg.png", new byte[] {2});
        String icon = server.url("/icon.png");
        // The page's HTML uses macros for the icon, the click URL, the description, the button and
        // a resource named bg; the bg tracker's fallbackUrl gives that resource its name.
        serve(FiveAdFormat.IN_FEED, "\"adSource\":{\"width\":320,\"height\":180},\"redirectType\":2,"
                        + "\"tertiaryLink\":{\"url\":\"" + icon + "\"}",
                "\"video\":{\"width\":320,\"height\":180,\"left\":0,\"top\":0,\"description\":\"Desc\",\"poster\":\"Go\","
                        + "\"containerHtml\":\"<img src='{{image}}'><a href='{{click-url}}'>{{description}}</a>{{button}}"
                        + "<img src='{{resource:bg}}'>\",\"trackers\":[{\"url\":\"" + server.url("/bg.png") + "\",\"fallbackUrl\":\"bg\"}]},"
                        + movie(0, 2, "\"assets\":{\"width\":320,\"height\":180,\"url\":\"<a href='{{install-url}}'>Install</a>\"}"));
        FiveAdInFeed view = load(new FiveAdInFeed(activity, "s1", 640));
        // A width of 640 keeps the 320:180 shape: 640 × 180 / 320 = 360.
        assertEquals(360, view.getLayoutParams().height);
        WebView page = (WebView) view.getChildAt(0);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        AdCache cache = AdManager.getInstance().container.sessionStore;
        assertTrue(html, html.contains("<img src='file://" + cache.getEntry(AdResponse.createLink(icon)).filePath + "'>"
                + "<a href='https://macro.cdn.example/click'>Desc</a>Go<img src='file://"
                + cache.getEntry(AdResponse.createLink(server.url("/bg.png"), "bg")).filePath + "'>"));

        // No pause here: the ad plays straight to its end.
        AdOverlayView player = play(view, false);
        assertPlayed();
        // The HTML end card: its install link clicks; a BEACON redirect only sends the beacon.
        List<WebView> pages = findAll(player, WebView.class);
        // The end card is the overlay's only WebView.
        assertEquals(1, pages.size());
        WebView endCard = pages.get(0);
        assertTrue(shadowOf(endCard).getLastLoadDataWithBaseURL().data.contains("<a href='https://macro.ads.example/click'>"));
        // The install link is handled by the library, not loaded into the WebView.
        assertTrue(shadowOf(endCard).getWebViewClient().shouldOverrideUrlLoading(endCard, "https://macro.ads.example/click"));
        pump(() -> events.contains("click"));
        awaitBeacon(EventType.REDIRECT);
        // With redirectType 2 the click sends a REDIRECT beacon but starts no activity.
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());

        // The page's replay link: the end card goes and the movie plays again.
        events.clear();
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://macro.cdn.example/replay"));
        // Following the page's replay link removes the end card at once.
        assertTrue(findAll(player, WebView.class).isEmpty());
        awaitBeacon(EventType.REPLAY);
        pump(() -> player.textureView != null);
        // The replay needs a surface again before it plays.
        player.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 64, 48);
        pump(() -> events.contains("viewThrough"));
        // A replay reports replay and viewThrough, with no start.
        assertEquals(Arrays.asList("replay", "viewThrough"), events);
    }

    @Test
    public void aLoadWithNoAdForTheSlotReportsNoCachedAd() throws Exception {
        // Serves the slot with no ad; serve then returns once the media config is loaded.
        serve(FiveAdFormat.W320_H180, null, null);
        FiveAdW320H180 view = new FiveAdW320H180(activity, "s1");
        view.setListener(listener);
        // The view is never attached; loadAd alone fails.
        view.loadAd();
        pump(() -> !events.isEmpty());
        assertEquals(Arrays.asList("error " + FiveAdListener.ErrorCode.NO_CACHED_AD), events);
        assertEquals(FiveAdState.ERROR, view.getState());
        // A failed load adds no children to the view.
        assertEquals(0, view.getChildCount());
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            // An unreadable or missing file reads as empty, so a polling caller simply tries
            // again.
            return "";
        }
    }

    private static void pump(BooleanSupplier done) throws InterruptedException {
        // At most 300 ticks, 30 s of looper time, then fails if the condition still does not hold.
        pump(done, 300);
        assertTrue("timed out", done.getAsBoolean());
    }

    private static void pump(BooleanSupplier done, int ticks) throws InterruptedException {
        // Stops as soon as the condition holds; each tick advances the main looper 100 ms and
        // sleeps 10 ms of real time for the library's threads.
        for (int i = 0; i < ticks && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}
