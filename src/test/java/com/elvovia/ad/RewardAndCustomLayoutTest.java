/*
 * Drives the library end to end under Robolectric against a local host.AdServer: each test
 * registers the movie and an ad list on the server, initializes AdManager with its own app name,
 * and pumps the main looper until the ad is ready. The reward tests then show a FiveAdInterstitial
 * in a dialog and check the listener events and the tp values of /bc requests. The custom layout
 * test checks where CustomLayoutView puts each element and which link a tap opens. The remaining
 * tests build DualImageView, CustomLayoutView and SwipeDismissListener directly, without the
 * server. setUp and tearDown clear the AdManager instance, so each test's initialize builds a
 * fresh container.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import host.AdServer;

/**
 * The reward interstitial (FiveAdInterstitial, slot "r") and the custom layout ad (CustomLayoutAd,
 * slot "c", driven as a host in the package would) with ads served by the ad server stand-in; the
 * movie (ad.mp4, 1 s) plays on the MediaPlayer path. Each test is an app of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardAndCustomLayoutTest {
    /**
     * Counts the instances made so far; JUnit makes one instance per test method.
     */
    private static int apps;
    /**
     * Each instance takes the next number, so tests run within one loaded class get distinct names
     * ("show1", "show2", …). The name goes to both AdServer.start and FiveAdConfig.
     */
    private final String app = "show" + ++apps;
    /**
     * Holds the listener callback names in arrival order; the first reward test compares the whole
     * list, so an extra or reordered callback fails it.
     */
    private final List<String> events = new ArrayList<>();
    private AdServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = AdServer.start(app);
        // Clears any instance a previous test left, so AdManager.initialize in serve or
        // animatedImageStopsWithItsLayout starts from a new container.
        AdManagerTest.setInstance(null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        AdManagerTest.setInstance(null);
        server.stop();
        // Removes the com.elvovia.ad.server property so that no later test inherits it.
        System.clearProperty("com.elvovia.ad.server");
    }

    /** Serves the list of one ad of the slot, whose element 7 holds the part; starts the library and waits for the ad. */
    private AdSdkContainer serve(String slot, FiveAdFormat format, String part) throws Exception {
        try (InputStream in = getClass().getResourceAsStream("ad.mp4")) {
            // The movie must be on the server before the ad list is requested, because the list
            // points mainLink at this URL.
            server.put("/ad.mp4", in.readAllBytes());
        }
        // The list holds one ad: mediaConfig ties the slot name to the format code, and cardList
        // ties the slot to element 7, whose body is the given part. The ad's expireTimeMs is
        // Long.MAX_VALUE, so it never expires during the test.
        server.put("/ad", "{\"mediaConfig\":{\"formats\":[{\"name\":\"" + slot + "\",\"supportedFormats\":[" + format.getCode()
                + "]}]},\"ads\":[{\"adType\":\"t1\",\"videoSize\":{\"name\":1,\"version\":1,\"id\":1},\"startTimeMs\":0,"
                + "\"expireTimeMs\":" + Long.MAX_VALUE + ",\"priority\":1,\"durationMs\":1000,\"adSource\":{\"width\":320,\"height\":180},"
                + "\"mainLink\":{\"url\":\"" + server.url("/ad.mp4") + "\"},\"cardList\":[{\"unit\":\"" + slot + "\",\"value\":7}],"
                + "\"elementList\":[{\"id\":7," + part + "}]}]}");
        AdManager.initialize(activity, new FiveAdConfig(app));
        AdSdkContainer c = AdManager.getInstance().container;
        // requestAd is called again on every pump step until one call reports success.
        pumpUntil(() -> c.adRequestHandler.requestAd(format, slot).success);
        CacheEntry entry = c.sessionStore.getEntry(AdResponse.createLink(server.url("/ad.mp4")));
        // The shadow player needs media info for the cached file's path. Here that is a 1000 ms
        // duration and a preparation delay of 0, so playback reaches its end after about ten pump
        // steps of 100 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(entry.filePath), new ShadowMediaPlayer.MediaInfo(1000, 0));
        return c;
    }

    /**
     * A reward ad: during playback a button layer whose tap pauses and resumes, with a control
     * bar; after the movie a call-to-action layer with one text button (label: text = fill, color =
     * caption, font = caption colour and stroke) that exits full screen. Loaded through the listener.
     */
    private FiveAdInterstitial loadReward() throws Exception {
        // The pause toggle lists two toggles, PAUSE_RESUME and TOGGLE_SOUND, which the first
        // reward test counts as two control views. The only call-to-action is EXIT_FULL_SCREEN, so
        // the text button closes the dialog.
        serve("r", FiveAdFormat.VIDEO_REWARD, "\"trackingUrls\":{"
                + "\"impression\":{\"enabled\":true,\"policy\":\"CONTINUE_BEFORE_ENTER_FULL_SCREEN\"},"
                + "\"progress\":{\"policy\":\"CONTINUE_BEFORE_EXIT_FULL_SCREEN\"},"
                + "\"completion\":{\"kind\":\"BUTTON_PLACEMENT_CONFIG\",\"style\":{\"orientation\":\"FIX_TO_CURRENT_ORIENTATION\","
                + "\"enabled\":true,\"redirectMode\":\"PAUSE_RESUME\",\"exitFullScreenMode\":\"PAUSE_RESUME\",\"pauseToggle\":"
                + "{\"type\":\"ALWAYS\",\"label\":\"#80000000\",\"enabled\":true,\"toggles\":[\"PAUSE_RESUME\",\"TOGGLE_SOUND\"]}}},"
                + "\"click\":{\"action\":\"CALL_TO_ACTION\",\"expandedConfig\":{\"orientation\":\"FIX_TO_CURRENT_ORIENTATION\","
                + "\"enabled\":true,\"actions\":[{\"action\":\"EXIT_FULL_SCREEN\",\"content\":{\"type\":\"TEXT\","
                + "\"label\":{\"text\":\"#000000\",\"color\":\"Close\",\"font\":\"#ffffff\"}},"
                + "\"size\":{\"width\":0.5,\"height\":0.2,\"x\":0.5,\"y\":0.2}}]}}}");
        FiveAdInterstitial ad = new FiveAdInterstitial(activity, "r");
        // Each callback appends its name, and errors append their code too, so an unexpected error
        // shows up in the compared event list.
        ad.setListener(new FiveAdListener() {
            public void onFiveAdClick(FiveAdInterface sender) { events.add("click"); }
            public void onFiveAdClose(FiveAdInterface sender) { events.add("close"); }
            public void onFiveAdError(FiveAdInterface sender, ErrorCode code) { events.add("error " + code); }
            public void onFiveAdLoad(FiveAdInterface sender) { events.add("load"); }
            public void onFiveAdPause(FiveAdInterface sender) { events.add("pause"); }
            public void onFiveAdReplay(FiveAdInterface sender) { events.add("replay"); }
            public void onFiveAdResume(FiveAdInterface sender) { events.add("resume"); }
            public void onFiveAdStart(FiveAdInterface sender) { events.add("start"); }
            public void onFiveAdViewThrough(FiveAdInterface sender) { events.add("viewThrough"); }
        });
        ad.loadAd();
        // loadAd returns at once; the load callback arrives later on the main looper.
        pumpUntil(() -> events.contains("load"));
        return ad;
    }

    /** Shows the loaded reward ad and plays it until the listener has the start; returns the dialog. */
    private Dialog showAndStart(FiveAdInterstitial ad) throws Exception {
        assertTrue(ad.show());
        // show() only starts the dialog, so the test waits until the latest shadow dialog exists
        // and is showing.
        pumpUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The button layer holds the player.
        pumpUntil(() -> find(dialog.getWindow().getDecorView(), ImageAdView.class) != null);
        // find also accepts subclasses, so this exact class check makes sure the first AdView in
        // the tree is the button layer itself.
        assertEquals(AdView.class, find(dialog.getWindow().getDecorView(), AdView.class).getClass());
        ImageAdView player = find(dialog.getWindow().getDecorView(), ImageAdView.class);
        pumpUntil(() -> player.textureView != null);
        // Robolectric does not create surfaces, so the test calls the listener itself with a
        // SurfaceTexture(0) at 320x180. Without this, playback would never start and "start" would
        // never arrive.
        player.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
        pumpUntil(() -> events.contains("start"));
        assertEquals(FiveAdState.SHOWING, ad.getState());
        return dialog;
    }

    @Test
    public void rewardPlaysToTheRewardAndClosesFromTheCallToAction() throws Exception {
        FiveAdInterstitial ad = loadReward();
        Dialog dialog = showAndStart(ad);
        View decor = dialog.getWindow().getDecorView();
        // One control view per toggle in the pause toggle's list.
        assertEquals(2, find(decor, PlaybackControlView.class).controlViews.size());
        // A tap on the button layer pauses, a second resumes.
        AdView layer = find(decor, AdView.class);
        // The first click pauses; the test waits for the pause callback before clicking again, so
        // the second click is seen as a resume.
        layer.performClick();
        pumpUntil(() -> events.contains("pause"));
        layer.performClick();
        pumpUntil(() -> events.contains("resume"));
        // The view-through follows the 1000 ms of registered movie duration, advanced by
        // pumpUntil's fake time.
        pumpUntil(() -> events.contains("viewThrough"));
        // The call-to-action layer replaces the button layer.
        pumpUntil(() -> find(decor, StaticAdView.class) != null);
        assertNull(find(decor, PlaybackControlView.class));
        // Only the StaticAdView subtree is searched, so the TextView found is the call-to-action
        // button. Its "Close" label comes from the label's color field.
        TextView close = find(find(decor, StaticAdView.class), TextView.class);
        assertEquals("Close", close.getText().toString());
        close.performClick();
        pumpUntil(() -> events.contains("close"));
        assertFalse(dialog.isShowing());
        assertEquals(FiveAdState.CLOSED, ad.getState());
        assertEquals(Arrays.asList("load", "start", "pause", "resume", "viewThrough", "close"), events);
        // LOAD, ENTER_FULL_SCREEN, IMPRESSION, PAUSE, RESUME, VIEW_THROUGH, CLOSE
        server.await("/bc", 7, 10000);
        assertEquals(Arrays.asList("7", "15", "1", "9", "10", "2", "8"), beacons());
    }

    @Test
    public void rewardIgnoresBackUntilTheRewardIsComplete() throws Exception {
        FiveAdInterstitial ad = loadReward();
        Dialog dialog = showAndStart(ad);
        // Back is pressed while the reward is still playing; one idle pass lets any close it
        // posted run before the checks.
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertEquals(FiveAdState.SHOWING, ad.getState());
        pumpUntil(() -> events.contains("viewThrough"));
        // The same back press after the view-through now closes the dialog.
        dialog.onBackPressed();
        pumpUntil(() -> events.contains("close"));
        assertFalse(dialog.isShowing());
    }

    /**
     * Builds one element's JSON with zIndex 1, where a null range leaves out visibility. For
     * example, (def, 0, 0, "\"width\":40,\"height\":40", null) gives
     * {"definition":def,"x":0,"y":0,"width":40,"height":40,"zIndex":1}.
     */
    private static String element(String definition, int x, int y, String size, String range) {
        return "{\"definition\":" + definition + ",\"x\":" + x + ",\"y\":" + y + "," + size + ",\"zIndex\":1"
                + (range == null ? "" : ",\"visibility\":{\"value\":{\"range\":" + range + "}}") + "}";
    }

    /**
     * Only pixel (0,0) takes the colour and the other pixels stay black. This keeps the image tiny
     * while the three colours still give three different PNG files.
     */
    private static byte[] png(int rgb) throws Exception {
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * A 320x180 group of movie, image (after the view-through), HTML, text (the first 700 ms),
     * countdown circle (before the view-through) and dual image, and a link opening a URL over
     * its top left quarter; the host lays the ad's view out at 640x360, every element at twice
     * its size.
     */
    @Test
    public void customLayoutShowsItsElementsAndRunsATappedAction() throws Exception {
        server.put("/i.png", png(0xff0000)).put("/a.png", png(0x00ff00)).put("/b.png", png(0x0000ff))
                .put("/chk", "{\"movie\":{\"name\":1,\"version\":1,\"id\":1}}");
        AdSdkContainer c = serve("c", FiveAdFormat.CUSTOM_LAYOUT, "\"group\":{\"start\":320,\"end\":180,\"elements\":["
                + element("{\"kind\":\"MOVIE\"}", 0, 0, "\"width\":320,\"height\":180", null) + ","
                + element("{\"kind\":\"IMAGE\",\"link\":{\"url\":\"" + server.url("/i.png") + "\"}}", 0, 0, "\"width\":40,\"height\":40", "\"AFTER_VIEW_THROUGH\"") + ","
                + element("{\"kind\":\"HTML\",\"size\":{\"width\":100,\"height\":50,\"url\":\"<p>html</p>\"}}", 200, 0, "\"width\":100,\"height\":50", null) + ","
                + element("{\"kind\":\"TEXT\",\"props\":{\"name\":\"Hello<br>there\",\"label\":\"#000000\",\"value\":\"#ffffff\"}}", 0, 140, "\"width\":100,\"height\":40", "\"START_END\",\"start\":0,\"end\":700") + ","
                + element("{\"kind\":\"COUNT_CIRCLE\",\"label\":{\"text\":\"c\",\"font\":\"#ff0000\",\"color\":\"#00ff00\",\"background\":\"#0000ff\"}}", 280, 140, "\"width\":40,\"height\":40", "\"BEFORE_VIEW_THROUGH\"") + ","
                + element("{\"kind\":\"PROGRESS_BAR\",\"alignment\":{\"first\":{\"url\":\"" + server.url("/a.png") + "\"},\"second\":{\"url\":\"" + server.url("/b.png") + "\"}}}", 0, 170, "\"width\":320,\"height\":10", null)
                + "],\"links\":[{\"action\":\"OPEN_URL\",\"label\":\"http://landing.test/lp\",\"x\":0,\"y\":0,\"width\":160,\"height\":90,\"radius\":1}]}");
        CustomLayoutAd ad = new CustomLayoutAd(activity, "c", new CustomLayoutView(activity), c);
        CustomLayoutView view = ad.getAdView();
        FrameLayout root = new FrameLayout(activity);
        // The view is 640x360, twice the 320x180 group, so every expected position and size below
        // is doubled. For example, the HTML element at x 200, 100x50 becomes 400,0 200x100.
        root.addView(view, new FrameLayout.LayoutParams(640, 360));
        activity.setContentView(root);
        ad.loadAd();
        pumpUntil(() -> ad.getState() == FiveAdState.LOADED);
        assertEquals("1.1.1.0.4.t1", server.requests("/chk").get(0).param("ads"));
        pumpUntil(() -> view.movieView.textureView != null);
        view.movieView.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        pumpUntil(() -> ad.getState() == FiveAdState.SHOWING);
        // During playback the image (after view-through only) is absent, and the text (0–700 ms)
        // and countdown (before view-through) are present. The text at 0,140 becomes 0,280 and the
        // bar at 0,170 320x10 becomes 0,340 640x20.
        assertEquals(Arrays.asList("ImageAdView 0,0 640x360", "WebView 400,0 200x100", "TextView 0,280 200x80",
                "CountdownLayout 560,280 80x80", "DualImageView 0,340 640x20"), children(view));
        // The text's <br> becomes a line break.
        assertEquals("Hello\nthere", ((TextView) view.getChildAt(2)).getText().toString());
        // After the view-through: the image shows, the text and countdown are gone.
        pumpUntil(() -> view.movieView.isReleased());
        // The 40x40 image appears as 80x80 at 0,0, in element order after the movie.
        assertEquals(Arrays.asList("ImageAdView 0,0 640x360", "ImageView 0,0 80x80", "WebView 400,0 200x100",
                "DualImageView 0,340 640x20"), children(view));

        long t = SystemClock.uptimeMillis();
        // The tap at 300,150 in the 640x360 view is 150,75 in group units. That falls inside the
        // link's 0..160 by 0..90 rectangle, so OPEN_URL fires.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 150, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 300, 150, 0));
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://landing.test/lp", opened.getDataString());
        // LOAD, IMPRESSION, VIEW_THROUGH, OPEN_URL
        assertEquals("http://landing.test/lp", server.await("/bc", 4, 10000).param("to"));
        assertEquals(Arrays.asList("7", "1", "2", "19"), beacons());
    }

    /** A progress bar whose two images are not in the cache shows nothing and takes progress. */
    @Test
    public void dualImageWithoutItsImagesTakesProgress() {
        // Both links point at files that a new AdCache does not hold.
        AdResponse.Element.ElementPair images = new AdResponse.Element.ElementPair();
        images.first = AdResponse.createLink("http://127.0.0.1/a.png");
        images.second = AdResponse.createLink("http://127.0.0.1/b.png");
        DualImageView bar = new DualImageView(activity, new AdCache(), images);
        // Halfway progress with no images to draw must add no child and throw nothing.
        bar.onProgress(500, 1000);
        assertEquals(0, bar.getChildCount());
    }

    /**
     * A looping two-frame image (100 ms a frame): once setLayout replaces the layout, the old
     * frames stand still, and the new layout's image loops.
     */
    @Test
    public void animatedImageStopsWithItsLayout() throws Exception {
        AdManager.initialize(activity, new FiveAdConfig(app));
        String items = "";
        for (String url : new String[] {"http://127.0.0.1/f1.png", "http://127.0.0.1/f2.png"}) {
            File file = File.createTempFile("frame", ".png");
            Files.write(file.toPath(), png(0xff0000));
            CacheEntry entry = new CacheEntry(url, false);
            // Marks each entry as present with the temp file's path and length, so the layout
            // takes the frame from the cache without a download.
            entry.setFileInfo(file.getPath(), true, (int) file.length());
            // Putting the entries into the container's temporaryEntries is why AdManager is
            // initialized first.
            AdManager.getInstance().container.sessionStore.temporaryEntries.put(url, entry);
            // Adds a comma before every item but the first, giving [{"url":…},{"url":…}].
            items += (items.isEmpty() ? "" : ",") + "{\"url\":\"" + url + "\"}";
        }
        AdResponse.Element.ElementGroup group = new JsonResponseParser().parse("{\"elementList\":[{\"group\":{\"start\":10,"
                + "\"end\":10,\"elements\":[" + element("{\"kind\":\"ANIMATED_IMAGE\",\"list\":{\"enabled\":true,\"count\":100,"
                + "\"items\":[" + items + "]}}", 0, 0, "\"width\":10,\"height\":10", null) + "]}}]}").elementList.get(0).group;
        CustomLayoutView view = new CustomLayoutView(activity);
        activity.setContentView(view);
        view.setLayout(group);
        view.layoutViews(0, 100, 100);
        // Keeps the first layout's frame holder, which the second setLayout replaces.
        FrameLayout old = (FrameLayout) view.getChildAt(0);
        view.setLayout(group);
        view.layoutViews(0, 100, 100);
        // After one 100 ms frame, records which frame each layout shows; after another 100 ms, the
        // new layout must have moved on while the old one is unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View shown = old.getChildAt(0);
        View frame = ((FrameLayout) view.getChildAt(0)).getChildAt(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertSame(shown, old.getChildAt(0));
        assertNotSame(frame, ((FrameLayout) view.getChildAt(0)).getChildAt(0));
    }

    /** A level swipe leaves the view level, and a drag back past its start moves it on without a jump. */
    @Test
    public void swipeMovesTheViewAlongTheDrag() {
        FrameLayout root = new FrameLayout(activity);
        View v = new View(activity);
        root.addView(v, new FrameLayout.LayoutParams(200, 100));
        activity.setContentView(root);
        SwipeDismissListener swipe = new SwipeDismissListener(v, null, new SwipeDismissListener.SwipeCallback() {
            public void onSwipeStart() {}
            public void onSwipeCancel() {}
            public void onSwipeDismiss() {}
        });
        // The swipe only begins after the finger moves more than the touch slop, and translation
        // is measured from that point.
        int slop = ViewConfiguration.get(activity).getScaledTouchSlop();
        long t = SystemClock.uptimeMillis();
        swipe.onTouch(v, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        // A 40 px move right at the same y gives translation 40 - slop, and the y translation
        // stays 0.
        swipe.onTouch(v, MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 140, 50, 0));
        assertEquals(40 - slop, v.getTranslationX(), 0);
        assertEquals(0, v.getTranslationY(), 0);
        // Moving to x 60 is 40 px left of the down point. The translation is -40 - slop, still
        // exactly the finger's 80 px path from the previous value, so it does not jump when
        // crossing the start.
        swipe.onTouch(v, MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 60, 50, 0));
        assertEquals(-40 - slop, v.getTranslationX(), 0);
    }

    private List<String> beacons() {
        // Takes the tp parameter of each /bc request, in the order server.requests lists them.
        return server.requests("/bc").stream().map(r -> r.param("tp")).collect(Collectors.toList());
    }

    /** Each child: class, position and size from its layout parameters. */
    private static List<String> children(FrameLayout v) {
        // Reads margins and sizes from the layout parameters rather than from a layout pass, so
        // the result does not depend on measuring having run.
        List<String> l = new ArrayList<>();
        for (int i = 0; i < v.getChildCount(); i++) {
            FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) v.getChildAt(i).getLayoutParams();
            l.add(v.getChildAt(i).getClass().getSimpleName() + " " + p.leftMargin + "," + p.topMargin + " " + p.width + "x" + p.height);
        }
        return l;
    }

    /**
     * Searches depth first, checking the root before its children. It returns the first match,
     * including subclasses, or null.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Each step runs 100 ms of main looper time, then sleeps 10 ms of real time so that server and
     * download threads can progress. After 300 steps (30 s of looper time) the final check fails
     * with "timed out".
     */
    private static void pumpUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
