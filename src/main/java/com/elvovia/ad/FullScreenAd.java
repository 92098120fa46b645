/*
 * Shows a video ad full screen in a translucent Dialog whose FrameLayout container holds a button
 * layer, built by layoutButton from the completion settings, or an overlay layer, built by
 * layoutOverlay from the click settings. Each layout method clears the container and drops the
 * other layer before adding its own. Playback commands such as toggle, sound, seek and replay go
 * through the shared PlaybackController. A 200 ms main-thread loop pushes screen-size changes and
 * the player position into whichever layer exists. Back press, swipe dismiss, the EXIT_FULL_SCREEN
 * action and the foreground watch all end in exitFullScreen, where the released flag lets only the
 * first call do its work.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import com.elvovia.ad.AdResponse.*;
import com.elvovia.ad.AdResponse.Element.*;
import com.elvovia.ad.AdResponse.Presentation.*;

// フルスクリーンの広告を実装する。
// フルスクリーンの広告を実装する Android Dialog と広告の描画を取り仕切る従属ビューを保持する。
class FullScreenAd implements ProgressListener {

    private static final String TAG = "com.elvovia.ad.ea";

    /**
     * The host for the dialog and the layers: either the passed Context or, failing that, the
     * unpaused Activity that findActivity returns.
     */
    final Activity activity;

    /**
     * Queried for position, play state, sound and reward completion; exitFullScreen and the show
     * task both unpause it.
     */
    final ImageAdView videoPlayer;

    // 広告のメタ情報。
    private final AdSlot adData;

    // フルスクリーン広告として再生されることを希望する広告の設定。
    final TrackingUrls adSettings;
    private final ViewListenerHolder playerHolder;
    @Nullable
    private final HtmlAdContent.HtmlAdCallback htmlCallback;
    @Nullable
    private final CustomLayoutView.ClickCallback clickCallback;

    /**
     * Set by the first exitFullScreen call, so repeat calls from back press, swipe, actions or
     * dismiss handlers return at once and the cleanup and exit beacons happen once.
     */
    private final AtomicBoolean released = new AtomicBoolean(false);

    // 動画は、実際に動画の再生をする ImageAdView とそのセマンティクスを決定する PlaybackController で制御される。
    final PlaybackController playbackController;

    // 以下はAndroid View 関係のオブジェクト。

    final FrameLayout container;

    final Dialog dialog;

    // ボタン配置のレイヤー。
    @Nullable
    AdView buttonLayout;

    // オーバーレイのレイヤー。
    @Nullable
    AdView overlayLayout;

    // 最後に確認した画面サイズ。
    int lastWidth;
    /**
     * Seeded by FullScreenAdShowTask just before the dialog shows, so the periodic loop refreshes
     * layers only when the size really changes.
     */
    int lastHeight;

    final ScreenInfo screenInfo;

    /**
     * Bound to the main looper, so the periodic loop, layer attachment and foreground polling run
     * on the UI thread whatever thread built this object.
     */
    final Handler handler;

    /**
     * Shared by every layer: a swipe start releases layer elements, a cancelled swipe reloads
     * them, and a completed swipe exits full screen.
     */
    private final SwipeDismissListener.SwipeCallback lifecycleCallback;

    private final AdCache cache;

    /**
     * The requested orientation before any layer overrides it; exitFullScreen restores it.
     */
    private final int originalOrientation;

    /**
     * Player sound state at construction, reapplied on exit under the
     * CONTINUE_PREVIOUS_PLAYING_IN_NON_FULL_SCREEN policy.
     */
    final private boolean soundEnabledBefore;

    FullScreenAd(Context context, AdCache cache, ImageAdView videoPlayer, PlaybackController playbackController, AdSlot adData,
                 TrackingUrls adSettings, ViewListenerHolder playerHolder, @Nullable HtmlAdContent.HtmlAdCallback htmlCallback, @Nullable CustomLayoutView.ClickCallback clickCallback) {
        // アプリ内で active な Activity を取得する。

        if (context instanceof Activity) {
            this.activity = (Activity) context;
        } else {
            // Only reached for a non-Activity Context; without an unpaused Activity there is
            // nothing to host the dialog, hence the exception.
            activity = findActivity();
            if (activity == null) {
                throw new RuntimeException("Activity not found!");
            }
        }

        this.videoPlayer = videoPlayer;
        this.cache = cache;
        this.playbackController = playbackController;
        this.adData = adData;
        this.adSettings = adSettings;
        this.playerHolder = playerHolder;
        this.htmlCallback = htmlCallback;
        this.clickCallback = clickCallback;

        screenInfo = new ActivityScreenInfo(activity);


        // フルスクリーン広告を表示する Android Dialog。
        // テーマは、半透明、Fullscreen、タイトルなし。
        dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen) {
            @Override
            public final void onBackPressed() {
                try {
                    // A rewarded video ignores Back until the reward is complete, while other
                    // formats exit at once; errors are reported instead of thrown out of the back
                    // handling.
                    if (FullScreenAd.this.adData.format == FiveAdFormat.VIDEO_REWARD) {
                        if (FullScreenAd.this.videoPlayer.isRewardComplete()) {
                            FullScreenAd.this.exitFullScreen();
                        }
                    } else {
                        FullScreenAd.this.exitFullScreen();
                    }
                } catch (Throwable t) {
                    ErrorReporter.reportError(t);
                }
            }
        };


        // ボタンやオーバーレイのレイヤーを載せるコンテナ。
        container = new FrameLayout(activity);
        container.setBackgroundColor(Color.TRANSPARENT);
        // Captured before any layer calls setRequestedOrientation, so the value restored on exit
        // is the app's own.
        originalOrientation = activity.getRequestedOrientation();
        handler = new Handler(Looper.getMainLooper());
        soundEnabledBefore = this.videoPlayer.isSoundOn();

        lifecycleCallback = new SwipeDismissListener.SwipeCallback() {
            @Override
            public final void onSwipeStart() {
                if (buttonLayout != null) {
                    // Elements are released while the user drags and are brought back by
                    // reloadLayout if the swipe is cancelled.
                    buttonLayout.releaseElements();
                }
                if (overlayLayout != null) {
                    overlayLayout.releaseElements();
                }
            }

            @Override
            public final void onSwipeCancel() {
                if (buttonLayout != null) {
                    buttonLayout.reloadLayout();
                }
                if (overlayLayout != null) {
                    overlayLayout.reloadLayout();
                }

            }

            @Override
            public final void onSwipeDismiss() {
                FullScreenAd.this.exitFullScreen();
            }
        };


        // Dialog の表示中は 200ms ごとに画面サイズの変化と再生位置をレイヤーに反映する。
        handler.postDelayed(new SafeTask() {
            @Override
            final void execute() {
                // When the dialog is not showing, the task returns without reposting, so the loop
                // stops for good; this also happens if the first tick fires before the dialog is
                // shown.
                if (FullScreenAd.this.dialog.isShowing()) {
                    final FullScreenAd fullScreen = FullScreenAd.this;
                    final int position = fullScreen.videoPlayer.getPosition();
                    int width = fullScreen.screenInfo.getWidth();
                    int height = fullScreen.screenInfo.getHeight();

                    // Layers are refreshed only on a size change, for example a rotation that
                    // turns 1080x1920 into 1920x1080, while progress is pushed on every tick.
                    if (width != fullScreen.lastWidth || height != fullScreen.lastHeight) {
                        fullScreen.lastWidth = width;
                        fullScreen.lastHeight = height;
                        if (buttonLayout != null) {
                            fullScreen.buttonLayout.refresh();
                        }
                        if (fullScreen.overlayLayout != null) {
                            fullScreen.overlayLayout.refresh();
                        }
                    }
                    if (fullScreen.buttonLayout != null) {
                        fullScreen.buttonLayout.updateProgress(position);
                    }
                    if (fullScreen.overlayLayout != null) {
                        fullScreen.overlayLayout.updateProgress(position);
                    }
                    // Reposting the same task keeps the 200 ms cadence for as long as the dialog
                    // stays visible.
                    handler.postDelayed(this, 200);

                }
            }
        }, 200);
    }

    /**
     * Replaces the overlay layer according to the click (overlay action) settings. The button
     * layer is torn down, so only one layer is ever in the container.
     */
    private void layoutOverlay() {
        // Emptying the container and dropping the button layer first makes the new overlay replace
        // the previous layer instead of stacking on it.
        container.removeAllViews();
        if (buttonLayout != null) {
            buttonLayout.clearViews();
            buttonLayout.removeAllViews();
            buttonLayout = null;
        }
        if (overlayLayout != null) {
            overlayLayout.removeAllViews();
        }
        overlayLayout = null;

        // CALL_TO_ACTION builds a StaticAdView from the expanded config; EXIT_FULL_SCREEN leaves
        // no layer; REPLAY ends with a new button layer.
        switch(this.adSettings.click.action) {
            case CALL_TO_ACTION:
                this.overlayLayout = new StaticAdView(this.activity, this.cache, this.videoPlayer, this.adData, this, this.adSettings.click.expandedConfig, this.screenInfo, this.playerHolder, this.clickCallback, this.lifecycleCallback);
                break;
            case EXIT_FULL_SCREEN:
                exitFullScreen();
                break;
            case REPLAY:
                replay();
                break;
            case CUSTOM_LAYOUT:
                // Without a collapsed config no overlay is made, and the container stays empty
                // because both layers were already removed.
                if (this.adSettings.click.collapsedConfig != null) {
                    this.overlayLayout = new AdView(this.activity, this.cache, this.videoPlayer, this.adData, this, new AdView.AdSettings(this.adSettings.click.collapsedConfig), screenInfo, this.playerHolder, this.htmlCallback, this.clickCallback, lifecycleCallback);
                }
                break;
            default:
                break;
        }

        if (overlayLayout != null) {
            // The new layer decides the screen orientation, which is applied at once, while
            // initView and attaching the view are posted to a later main-loop turn.
            final int orientation = overlayLayout.getScreenOrientation();
            activity.setRequestedOrientation(orientation);
            handler.post(new SafeTask() {
                @Override
                final void execute() {
                    // The field is read when the task runs, not when it is posted.
                    FullScreenAd.this.overlayLayout.initView();
                    container.addView(FullScreenAd.this.overlayLayout);
                }
            });
        }
    }

    /**
     * Reads ActivityThread's activity records by reflection and returns the Activity of the first
     * record, in the map's iteration order, whose paused flag is false; a reflection failure or no
     * unpaused record yields null.
     */
    private static Activity findActivity() {
        try {
            final Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            final Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            final Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            final Map<Object, Object> activities = (Map<Object, Object>) activitiesField.get(activityThread);
            for (final Object activityRecord : activities.values()) {
                final Class<?> activityRecordClass = activityRecord.getClass();
                final Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    final Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);

                    return (Activity) activityField.get(activityRecord);
                }
            }

        } catch (final Throwable ignored) {
        }
        return null;
    }

    /**
     * Replaces the button layer according to the completion (button placement) settings and
     * removes any overlay. An unknown placement type returns early, leaving no layer.
     */
    final void layoutButton() {
        // Mirrors layoutOverlay: the overlay is cleared and any old button layer detached before
        // the new one is built.
        container.removeAllViews();
        if (overlayLayout != null) {
            overlayLayout.clearViews();
            overlayLayout.removeAllViews();
            overlayLayout = null;
        }

        if (buttonLayout!=null) {
            buttonLayout.removeAllViews();
        }
        buttonLayout = null;
        final AdView.AdSettings customConfig;

        switch(this.adSettings.completion.kind) {
            case BUTTON_PLACEMENT_CONFIG:
                // BUTTON_PLACEMENT_CONFIG builds settings from the completion style together with
                // the ad itself.
                customConfig = new AdView.AdSettings(this.adSettings.completion.style, adData.ad);
                break;
            case CUSTOM_LAYOUT_CONFIG:
                // Without both a custom config and a click callback, customConfig is null, and it
                // is still passed to AdView.
                if (this.adSettings.completion.layout != null && clickCallback != null) {
                    customConfig = new AdView.AdSettings(this.adSettings.completion.layout);
                } else {
                    customConfig = null;
                }
                break;
            default:
                return;
        }
        buttonLayout = new AdView(this.activity, this.cache, this.videoPlayer, this.adData, this, customConfig, screenInfo, this.playerHolder, this.htmlCallback, this.clickCallback, lifecycleCallback);
        // The orientation is applied immediately, and the layer is initialised and attached on a
        // later main-loop turn.
        final int orientation = buttonLayout.getScreenOrientation();
        activity.setRequestedOrientation(orientation);
        handler.post(new SafeTask() {
            @Override
            final void execute() {
                FullScreenAd.this.buttonLayout.initView();
                container.addView(buttonLayout);
            }
        });
    }




    /**
     * Player progress is forwarded to whichever layers exist; either may be null between layout
     * calls.
     */
    @Override
    public final void onProgress(int position, int duration) {
        if (buttonLayout != null) {
            buttonLayout.onProgress(position, duration);
        }
        if (overlayLayout != null) {
            overlayLayout.onProgress(position, duration);
        }
    }

    // 設定されたオーバーレイ動作を実行する。
    final void handleAction() {
        // CALL_TO_ACTION and CUSTOM_LAYOUT both go through layoutOverlay, which switches on the
        // same action again to build the right layer.
        switch(this.adSettings.click.action) {
            case CALL_TO_ACTION:
                layoutOverlay();
                break;
            case EXIT_FULL_SCREEN:
                exitFullScreen();
                break;
            case REPLAY:
                replay();
                break;
            case CUSTOM_LAYOUT:
                layoutOverlay();
                break;
            default:
                break;
        }
    }

    // 再生中なら一時停止し、そうでなければ再開する。
    final void togglePlayback() {
        if (this.videoPlayer.isPlayingState()) {
            playbackController.pausePlayer();
        } else {
            playbackController.resumePlayer();
        }
    }

    final void setSound(boolean soundOn) {
        playbackController.applySound(soundOn);
    }

    /**
     * Seeks through the controller's player and sized ad; if either reference is gone, nothing
     * happens and no beacon is sent.
     */
    final void seek(int position) {
        final PlaybackController playbackController = this.playbackController;
        final VideoPlayerView videoPlayer = playbackController.player.get();
        final AdSlot adData = playbackController.sizedAd.get();

        if (adData != null && videoPlayer != null) {
            // Read before the seek, so the SEEK beacon reports the old position as its time and
            // the target as "st", for example time 12000 with st=3000.
            final int time = videoPlayer.getPosition();

            // The seek target and the pending flag are set together under the player's lock before
            // onPlayRequested seeks (or, with the player not ready, leaves the seek to the next start).
            synchronized (videoPlayer.lock) {
                final EmptyRunnable onSet = new EmptyRunnable();
                videoPlayer.position = position;
                videoPlayer.playWhenReady = true;
                videoPlayer.onPlayRequested(onSet);
            }
            final Map<String, String> otherParams = new HashMap<>();
            otherParams.put("st", String.valueOf(position));
            playbackController.beaconSender.trackEvent(adData.ad, adData.format, playbackController.slotInfo, playbackController.slotId, adData.timestamp, playbackController.soundEnabled.get(), time, EventType.SEEK, playbackController.getPlayMode(), otherParams);
        }
    }

    /**
     * Brings back the button layer, which drops any overlay, then reloads the player through the
     * controller.
     */
    final void replay() {
        layoutButton();
        playbackController.reloadPlayer();
    }

    final void exitFullScreen() {
        // getAndSet checks and marks in one atomic step, so two racing callers cannot both pass.
        if (released.getAndSet(true)) {
            return;
        }
        if (buttonLayout != null) {
            buttonLayout.clearViews();
        }
        if (overlayLayout != null) {
            overlayLayout.clearViews();
        }
        // The progress policy picks the sound state for playback after exit: forced on, forced
        // off, or the state seen when full screen opened; any other policy leaves sound unchanged.
        switch (adSettings.progress.policy) {
            case ENABLE:
                playbackController.applySound(true);
                break;
            case DISABLE:
                playbackController.applySound(false);
                break;
            case CONTINUE_PREVIOUS_PLAYING_IN_NON_FULL_SCREEN:
                playbackController.applySound(soundEnabledBefore);
                break;
            default:
                break;
        }
        // Any dismiss listener that calls back into exitFullScreen returns at once, since released
        // is already set.
        dialog.dismiss();

        // This position is handed to the controller's close handling, or to the exit task and the
        // exit beacon.
        final int time = videoPlayer.getPosition();
        videoPlayer.setPaused(false);

        // Undoes any orientation the layers requested.
        activity.setRequestedOrientation(originalOrientation);

        // A rewarded video hands closing to the controller; other formats post the exit task,
        // clear the controller's fullScreenAd reference and send the exit beacon and session
        // event, all skipped if the player or sized ad is gone.
        if (this.adData.format == FiveAdFormat.VIDEO_REWARD) {
            playbackController.handleClose(time);
        } else {
            final PlaybackController controller = playbackController;
            final ImageAdView player = controller.player.get();
            final AdSlot sizedAd = controller.sizedAd.get();
            if (sizedAd != null && player != null) {
                controller.handler.post(new ExitFullScreenTask(controller, player, time));
                controller.fullScreenAd = null;
                controller.beaconSender.trackEvent(sizedAd.ad, sizedAd.format, controller.slotInfo, controller.slotId, sizedAd.timestamp, controller.soundEnabled.get(), time, EventType.EXIT_FULL_SCREEN, controller.getPlayMode(), null);
                controller.postSessionEventWithTime(MoatAnalyticsBridge.AdEventType.AD_EVT_EXIT_FULLSCREEN, time);
            }
        }

    }

    /**
     * Reports the click at the current position; with tryKeepFullscreen, it polls every 200 ms and
     * exits full screen as soon as the app leaves the foreground.
     */
    final void pauseAndWatch(boolean tryKeepFullscreen) {
        int time = videoPlayer.getPosition();
        playbackController.handleClick(time);

        if (tryKeepFullscreen) {
            handler.post(new SafeTask() {
                // Stop watching the foreground state after this much time.
                private final int timeoutMs = 5000;
                // Number of sleep+test cycles before we called timeout.
                private final int total = timeoutMs / 200;

                private int attempts = 0;

                @Override
                final void execute() {
                    // With total = 25, polls run for attempts 0 through 25, that is 26 checks over
                    // about five seconds, after which the task stops reposting.
                    if (attempts++ > total) {
                        return;
                    }

                    // アプリがフォアグラウンドでなくなったらフルスクリーンを終了する。
                    if (!isAppInForeground(activity)) {
                        exitFullScreen();
                    } else {
                        handler.postDelayed(this, 200);
                    }
                }
            });
        }
    }

    final boolean hasOverlay() {
        return overlayLayout != null;
    }

    /**
     * True only when a running process has foreground importance and its name equals the package
     * name; a null process list counts as not in the foreground.
     */
    private static boolean isAppInForeground(Context context) {
        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        if (list != null) {
            final String packageName = context.getPackageName();
            for (final ActivityManager.RunningAppProcessInfo runningAppProcessInfo : list) {
                if (runningAppProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    if (runningAppProcessInfo.processName.equals(packageName)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }
}
