package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import host.AdServer;

/**
 * A custom layout ad served by the ad server stand-in, driven as a host in the package would: the
 * ad's view in the host's layout, loadAd through the check, the movie on the MediaPlayer path.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomLayoutAdTest {
    private static int apps;
    private final String app = "custom" + ++apps;
    private AdServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = AdServer.start(app);
        setInstance(null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        setInstance(null);
        server.stop();
        System.clearProperty("com.elvovia.ad.server");
    }

    private static void setInstance(AdManager manager) throws Exception {
        Field f = AdManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, manager);
    }

    private static byte[] png(int rgb) throws Exception {
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 16; i++) {
            image.setRGB(i % 4, i / 4, rgb);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String element(String definition, int x, int y, String size, String range) {
        return "{\"definition\":" + definition + ",\"x\":" + x + ",\"y\":" + y + "," + size + ",\"zIndex\":1"
                + (range == null ? "" : ",\"visibility\":{\"value\":{\"range\":" + range + "}}") + "}";
    }

    /**
     * The list with one custom layout ad of slot "c": a 320x180 group of movie, image (after the
     * view-through), HTML, text (the first 700 ms), countdown circle (before the view-through) and
     * dual image, and a link opening a URL over its top left quarter.
     */
    private String ad() {
        String group = "{\"start\":320,\"end\":180,\"elements\":["
                + element("{\"kind\":\"MOVIE\"}", 0, 0, "\"width\":320,\"height\":180", null) + ","
                + element("{\"kind\":\"IMAGE\",\"link\":{\"url\":\"" + server.url("/i.png") + "\"}}", 0, 0, "\"width\":40,\"height\":40", "\"AFTER_VIEW_THROUGH\"") + ","
                + element("{\"kind\":\"HTML\",\"size\":{\"width\":100,\"height\":50,\"url\":\"<p>html</p>\"}}", 200, 0, "\"width\":100,\"height\":50", null) + ","
                + element("{\"kind\":\"TEXT\",\"props\":{\"name\":\"Hello<br>there\",\"label\":\"#000000\",\"value\":\"#ffffff\"}}", 0, 140, "\"width\":100,\"height\":40", "\"START_END\",\"start\":0,\"end\":700") + ","
                + element("{\"kind\":\"COUNT_CIRCLE\",\"label\":{\"text\":\"c\",\"font\":\"#ff0000\",\"color\":\"#00ff00\",\"background\":\"#0000ff\"}}", 280, 140, "\"width\":40,\"height\":40", "\"BEFORE_VIEW_THROUGH\"") + ","
                + element("{\"kind\":\"PROGRESS_BAR\",\"alignment\":{\"first\":{\"url\":\"" + server.url("/a.png") + "\"},\"second\":{\"url\":\"" + server.url("/b.png") + "\"}}}", 0, 170, "\"width\":320,\"height\":10", null)
                + "],\"links\":[{\"action\":\"OPEN_URL\",\"label\":\"http://landing.test/lp\",\"x\":0,\"y\":0,\"width\":160,\"height\":90,\"radius\":1}]}";
        return "{\"mediaConfig\":{\"formats\":[{\"name\":\"c\",\"supportedFormats\":[8]}]},\"ads\":[{\"adType\":\"c1\","
                + "\"videoSize\":{\"name\":1,\"version\":1,\"id\":1},\"startTimeMs\":0,\"expireTimeMs\":" + Long.MAX_VALUE
                + ",\"priority\":1,\"durationMs\":1000,\"adSource\":{\"width\":320,\"height\":180},"
                + "\"mainLink\":{\"url\":\"" + server.url("/ad.mp4") + "\"},\"cardList\":[{\"unit\":\"c\",\"value\":7}],"
                + "\"elementList\":[{\"id\":7,\"group\":" + group + "}]}]}";
    }

    @Test
    public void showsItsElementsAndRunsATappedAction() throws Exception {
        byte[] video;
        try (InputStream in = getClass().getResourceAsStream("ad.mp4")) {
            video = in.readAllBytes();
        }
        server.put("/ad.mp4", video).put("/i.png", png(0xff0000)).put("/a.png", png(0x00ff00)).put("/b.png", png(0x0000ff))
                .put("/ad", ad()).put("/chk", "{\"movie\":{\"name\":1,\"version\":1,\"id\":1}}");
        AdManager.initialize(activity, new FiveAdConfig(app));
        AdSdkContainer c = AdManager.getInstance().container;
        pumpUntil(() -> c.adRequestHandler.requestAd(FiveAdFormat.CUSTOM_LAYOUT, "c").success);
        CacheEntry entry = c.sessionStore.getEntry(AdResponse.createLink(server.url("/ad.mp4")));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(entry.filePath), new ShadowMediaPlayer.MediaInfo(1000, 0));

        // The host lays the ad's view out at 640x360: every element at twice its size.
        CustomLayoutAd ad = new CustomLayoutAd(activity, "c", new CustomLayoutView(activity), c);
        CustomLayoutView view = ad.getAdView();
        FrameLayout root = new FrameLayout(activity);
        root.addView(view, new FrameLayout.LayoutParams(640, 360));
        activity.setContentView(root);
        ad.loadAd();
        pumpUntil(() -> ad.getState() == FiveAdState.LOADED);
        assertEquals("1.1.1.0.4.c1", server.requests("/chk").get(0).param("ads"));
        pumpUntil(() -> view.movieView.textureView != null);
        view.movieView.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);
        pumpUntil(() -> ad.getState() == FiveAdState.SHOWING);
        assertEquals(Arrays.asList("ImageAdView 0,0 640x360", "WebView 400,0 200x100", "TextView 0,280 200x80",
                "CountdownLayout 560,280 80x80", "DualImageView 0,340 640x20"), children(view));
        assertEquals("Hello\nthere", ((TextView) view.getChildAt(2)).getText().toString());
        // After the view-through: the image shows, the text and countdown are gone.
        pumpUntil(() -> view.movieView.isReleased());
        assertEquals(Arrays.asList("ImageAdView 0,0 640x360", "ImageView 0,0 80x80", "WebView 400,0 200x100",
                "DualImageView 0,340 640x20"), children(view));

        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 150, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 300, 150, 0));
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://landing.test/lp", opened.getDataString());
        // LOAD, IMPRESSION, VIEW_THROUGH, OPEN_URL
        assertEquals("http://landing.test/lp", server.await("/bc", 4, 10000).param("to"));
        assertEquals(Arrays.asList("7", "1", "2", "19"), server.requests("/bc").stream().map(r -> r.param("tp")).collect(Collectors.toList()));
    }

    /** Each child: class, position and size from its layout parameters. */
    private static List<String> children(FrameLayout v) {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < v.getChildCount(); i++) {
            FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) v.getChildAt(i).getLayoutParams();
            l.add(v.getChildAt(i).getClass().getSimpleName() + " " + p.leftMargin + "," + p.topMargin + " " + p.width + "x" + p.height);
        }
        return l;
    }

    private static void pumpUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
