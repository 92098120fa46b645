package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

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
 * A reward ad of slot "r" served by the ad server stand-in, loaded and shown through
 * FiveAdInterstitial, played on the MediaPlayer path (ad.mp4, 1 s).
 */
@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    private static int apps;
    private final String app = "reward" + ++apps;
    private final List<String> events = new ArrayList<>();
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

    /**
     * The list with one reward ad: during playback a button layer whose tap pauses and resumes,
     * with a control bar; after the movie a call-to-action layer with one text button (label:
     * text = fill, color = caption, font = caption colour and stroke) that exits full screen.
     */
    private String ad() {
        return "{\"mediaConfig\":{\"formats\":[{\"name\":\"r\",\"supportedFormats\":[7]}]},\"ads\":[{\"adType\":\"r1\","
                + "\"videoSize\":{\"name\":1,\"version\":1,\"id\":1},\"startTimeMs\":0,\"expireTimeMs\":" + Long.MAX_VALUE
                + ",\"priority\":1,\"durationMs\":1000,\"adSource\":{\"width\":320,\"height\":180},"
                + "\"mainLink\":{\"url\":\"" + server.url("/ad.mp4") + "\"},\"cardList\":[{\"unit\":\"r\",\"value\":7}],"
                + "\"elementList\":[{\"id\":7,\"trackingUrls\":{"
                + "\"impression\":{\"enabled\":true,\"policy\":\"CONTINUE_BEFORE_ENTER_FULL_SCREEN\"},"
                + "\"progress\":{\"policy\":\"CONTINUE_BEFORE_EXIT_FULL_SCREEN\"},"
                + "\"completion\":{\"kind\":\"BUTTON_PLACEMENT_CONFIG\",\"style\":{\"orientation\":\"FIX_TO_CURRENT_ORIENTATION\","
                + "\"enabled\":true,\"redirectMode\":\"PAUSE_RESUME\",\"exitFullScreenMode\":\"PAUSE_RESUME\",\"pauseToggle\":"
                + "{\"type\":\"ALWAYS\",\"label\":\"#80000000\",\"enabled\":true,\"toggles\":[\"PAUSE_RESUME\",\"TOGGLE_SOUND\"]}}},"
                + "\"click\":{\"action\":\"CALL_TO_ACTION\",\"expandedConfig\":{\"orientation\":\"FIX_TO_CURRENT_ORIENTATION\","
                + "\"enabled\":true,\"actions\":[{\"action\":\"EXIT_FULL_SCREEN\",\"content\":{\"type\":\"TEXT\","
                + "\"label\":{\"text\":\"#000000\",\"color\":\"Close\",\"font\":\"#ffffff\"}},"
                + "\"size\":{\"width\":0.5,\"height\":0.2,\"x\":0.5,\"y\":0.2}}]}}}}]}]}";
    }

    private FiveAdInterstitial load() throws Exception {
        byte[] video;
        try (InputStream in = getClass().getResourceAsStream("ad.mp4")) {
            video = in.readAllBytes();
        }
        server.put("/ad.mp4", video).put("/ad", ad());
        AdManager.initialize(activity, new FiveAdConfig(app));
        AdSdkContainer c = AdManager.getInstance().container;
        pumpUntil(() -> c.adRequestHandler.requestAd(FiveAdFormat.VIDEO_REWARD, "r").success);
        CacheEntry entry = c.sessionStore.getEntry(AdResponse.createLink(server.url("/ad.mp4")));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(entry.filePath), new ShadowMediaPlayer.MediaInfo(1000, 0));
        FiveAdInterstitial ad = new FiveAdInterstitial(activity, "r");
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
        pumpUntil(() -> events.contains("load"));
        return ad;
    }

    /** Shows the loaded ad and plays it until the listener has the start; returns the dialog. */
    private Dialog showAndStart(FiveAdInterstitial ad) throws Exception {
        assertTrue(ad.show());
        pumpUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The button layer holds the player.
        pumpUntil(() -> find(dialog.getWindow().getDecorView(), ImageAdView.class) != null);
        assertEquals(AdView.class, find(dialog.getWindow().getDecorView(), AdView.class).getClass());
        ImageAdView player = find(dialog.getWindow().getDecorView(), ImageAdView.class);
        pumpUntil(() -> player.textureView != null);
        player.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
        pumpUntil(() -> events.contains("start"));
        assertEquals(FiveAdState.SHOWING, ad.getState());
        return dialog;
    }

    @Test
    public void playsToTheRewardAndClosesFromTheCallToAction() throws Exception {
        FiveAdInterstitial ad = load();
        Dialog dialog = showAndStart(ad);
        View decor = dialog.getWindow().getDecorView();
        assertEquals(2, find(decor, PlaybackControlView.class).controlViews.size());
        // A tap on the button layer pauses, a second resumes.
        AdView layer = find(decor, AdView.class);
        layer.performClick();
        pumpUntil(() -> events.contains("pause"));
        layer.performClick();
        pumpUntil(() -> events.contains("resume"));
        pumpUntil(() -> events.contains("viewThrough"));
        // The call-to-action layer replaces the button layer.
        pumpUntil(() -> find(decor, StaticAdView.class) != null);
        assertEquals(null, find(decor, PlaybackControlView.class));
        TextView close = find(find(decor, StaticAdView.class), TextView.class);
        assertEquals("Close", close.getText().toString());
        close.performClick();
        pumpUntil(() -> events.contains("close"));
        assertFalse(dialog.isShowing());
        assertEquals(FiveAdState.CLOSED, ad.getState());
        assertEquals(Arrays.asList("load", "start", "pause", "resume", "viewThrough", "close"), events);
        // LOAD, ENTER_FULL_SCREEN, IMPRESSION, PAUSE, RESUME, VIEW_THROUGH, CLOSE
        server.await("/bc", 7, 10000);
        assertEquals(Arrays.asList("7", "15", "1", "9", "10", "2", "8"), server.requests("/bc").stream().map(r -> r.param("tp")).collect(Collectors.toList()));
    }

    @Test
    public void backIsIgnoredUntilTheRewardIsComplete() throws Exception {
        FiveAdInterstitial ad = load();
        Dialog dialog = showAndStart(ad);
        dialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertEquals(FiveAdState.SHOWING, ad.getState());
        pumpUntil(() -> events.contains("viewThrough"));
        dialog.onBackPressed();
        pumpUntil(() -> events.contains("close"));
        assertFalse(dialog.isShowing());
    }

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

    private static void pumpUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
