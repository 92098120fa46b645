/*
 * Builds the ad player's control bar: a rounded, colored strip with a position label, a seek bar,
 * a duration label, and optional rows of buttons on either side, all driven by the pause-toggle
 * config. The constructor picks an icon set and sizes everything from the screen width and
 * orientation. It then writes the height it settled on back into sizeRatios. Seek bar drags are
 * recorded in the shared seeking flag and handed to the SeekListener when the touch ends. iconFor
 * maps the current player and sound state to a button bitmap, and the buttons route taps back to
 * the FullScreenAd controller.
 */
package com.elvovia.ad;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

class PlaybackControlView extends FrameLayout {
    private static final String TAG = "com.elvovia.ad.cf";
    private final Context context;
    private final FullScreenAd controller;

    /**
     * Receives the final seek bar value (0 to 100) when a touch ends, plus whether a user drag was
     * recorded while seeking was enabled.
     */
    interface SeekListener {
        void onSeek(SeekBar seekBar, int x, boolean seeking);
    }

    final int durationMs;
    final SeekBar seekBar;
    /**
     * True only between a user-driven progress change (with seeking enabled in the config) and the
     * end of that touch; it is cleared before the listener is called.
     */
    boolean seeking;
    final TextView positionLabel;
    /**
     * Bar size ratios; the constructor replaces the default height ratio for the current
     * orientation with the one matching the height actually laid out.
     */
    final AdResponse.Presentation.ButtonSize sizeRatios;
    private final Bitmap pauseIcon;
    private final Bitmap playIcon;
    private final Bitmap pauseHighlightIcon;

    private final Bitmap soundOnIcon;
    private final Bitmap soundOffIcon;

    /**
     * Pairs each created button with the enum value (PauseToggleType or PauseToggleAction) it came
     * from; iconFor accepts either type as its key.
     */
    final List<Pair<Object, ImageView>> controlViews = new ArrayList<>();

    PlaybackControlView(Context context,
                        final FullScreenAd controller,
                        ScreenInfo screenInfo,
                        final AdResponse.Presentation.PauseToggleConfig pauseToggleConfig,
                        final SeekListener seekListener) {
        super(context);
        this.context = context;
        this.controller = controller;
        // The ad's declared duration, known before the player has prepared. Must be non-zero: the
        // initial progress below divides by it.
        this.durationMs = controller.videoPlayer.adData.ad.manifest.durationMs;
        final int positionMs = controller.videoPlayer.getPosition();
        final Bitmap pauseIcon, playIcon, pauseHighlightIcon, soundOnIcon, soundOffIcon;
        // A hidden toggle config uses the large shared icons and, below, reserves a 48dp minimum
        // cell for them; otherwise the platform's media pause and play drawables are decoded.
        if (pauseToggleConfig.hidden) {
            pauseIcon = ViewUtils.largePauseIcon;
            playIcon = ViewUtils.largePlayIcon;
            pauseHighlightIcon = ViewUtils.largePauseHighlightIcon;
            soundOnIcon = ViewUtils.largeSoundOnIcon;
            soundOffIcon = ViewUtils.largeSoundOffIcon;
        } else {
            pauseIcon = BitmapFactory.decodeResource(this.context.getResources(),
                    android.R.drawable.ic_media_pause);
            playIcon = BitmapFactory.decodeResource(this.context.getResources(),
                    android.R.drawable.ic_media_play);
            pauseHighlightIcon = ViewUtils.pauseHighlightIcon;
            soundOnIcon = ViewUtils.soundOnIcon;
            soundOffIcon = ViewUtils.soundOffIcon;
        }
        this.pauseIcon = pauseIcon;
        this.playIcon = playIcon;
        this.pauseHighlightIcon = pauseHighlightIcon;
        this.soundOnIcon = soundOnIcon;
        this.soundOffIcon = soundOffIcon;

        seekBar = new SeekBar(context);
        // Progress is a percentage of the ad duration, not milliseconds.
        seekBar.setMax(100);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // last progress value reported while the user drags the thumb
            private int lastProgress;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    // Only user drags count, and only when the config enables seeking;
                    // programmatic setProgress calls leave the flag untouched.
                    if (pauseToggleConfig.enabled && fromUser) {
                        seeking = true;
                        lastProgress = progress;
                    }
                } catch (Throwable t) { ErrorReporter.reportError(t); }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                try {
                    // Stops any running animation on the whole bar so it stays visible while
                    // dragging; the listener is detached first so the end callback fired by
                    // cancel, such as fadeOut's removal from the parent, does not run.
                    Animation a = getAnimation();
                    if (a != null) {
                        a.setAnimationListener(null);
                        a.cancel();
                    }
                    clearAnimation();
                } catch (Throwable t) { ErrorReporter.reportError(t); }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    // prefer the progress recorded while the user was dragging
                    int progress = seeking ? lastProgress : seekBar.getProgress();
                    // The field is read into a local and cleared before the callback, so it is
                    // already false for the next touch even if the listener throws.
                    boolean seeking = PlaybackControlView.this.seeking;
                    PlaybackControlView.this.seeking = false;
                    seekListener.onSeek(seekBar, progress, seeking);
                } catch (Throwable t) { ErrorReporter.reportError(t); }
            }
        });
        // Multiplying before dividing keeps precision, e.g. 30000 ms of 60000 gives 100 * 30000 /
        // 60000 = 50; the product fits an int only for positions below about 21,474,836 ms.
        seekBar.setProgress(seekBar.getMax() * positionMs / durationMs);

        // Default ratios. Portrait uses width/height, any other orientation uses x/y. Each height
        // ratio is a fraction of the bar's own width, not of the screen.
        sizeRatios = new AdResponse.Presentation.ButtonSize();
        sizeRatios.width = 0.9;
        sizeRatios.height = 0.111;
        sizeRatios.x = 0.9;
        sizeRatios.y = 0.0625;

        final int orientation = screenInfo.getOrientation();
        final int width = screenInfo.getWidth();
        // Zero when the config isn't hidden, so the max() calls below fall back to the ratio-based
        // sizes.
        final int playPauseCellSize = pauseToggleConfig.hidden ? screenInfo.dpToPx(48) : 0;

        int seekBarHeight;
        int iconCellSize;

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Height is the largest of the progress drawable's minimum, the ratio size and 10/9 of
            // the reserved cell, e.g. width 1080 gives 0.9 * 1080 * 0.111 = 107.892, truncated to
            // 107.
            seekBarHeight = Math.max(Math.max(this.seekBar.getProgressDrawable().getMinimumHeight(), (int) (sizeRatios.width * width * sizeRatios.height)), playPauseCellSize * 10/9);
            // Either a tenth of the bar width, e.g. 972 / 10 = 97, or 10/9 of the reserved cell,
            // so the 9/10-sized buttons below are at least that cell: 144 becomes 160, and 9/10 of
            // 160 is 144 again.
            iconCellSize = Math.max((int) (width * sizeRatios.width) / 10, playPauseCellSize * 10/9);
            // Stores the ratio of the chosen height to the bar width, e.g. 107 / 972 ≈ 0.110, so
            // the ratio matches the height used rather than the default.
            sizeRatios.height = (double)seekBarHeight / (width * sizeRatios.width);
        } else {
            // Same as the portrait branch, but using the x/y ratios.
            seekBarHeight = Math.max(Math.max(this.seekBar.getProgressDrawable().getMinimumHeight(), (int) (sizeRatios.x * width * sizeRatios.y)), playPauseCellSize * 10/9);
            iconCellSize = Math.max((int) (width * sizeRatios.x) / 10, playPauseCellSize * 10/9);
            sizeRatios.y = (double)seekBarHeight / (width * sizeRatios.x);
        }
        positionLabel = new TextView(context);
        positionLabel.setText(formatTime(positionMs));
        positionLabel.setTextColor(Color.WHITE);
        positionLabel.setGravity(Gravity.CENTER);
        positionLabel.setSingleLine(true);

        TextView durationLabel = new TextView(context);
        durationLabel.setText(formatTime(durationMs));
        durationLabel.setTextColor(Color.WHITE);
        durationLabel.setGravity(Gravity.CENTER);
        durationLabel.setSingleLine(true);

        LinearLayout leftControls = null;
        // Toggles sit left of the position label in list order; a null or empty list adds no left
        // row.
        if (pauseToggleConfig.toggles != null && pauseToggleConfig.toggles.size() > 0) {
            leftControls = new LinearLayout(this.context);
            leftControls.setOrientation(LinearLayout.HORIZONTAL);
            leftControls.setGravity(Gravity.CENTER_VERTICAL);
            for (int i = 0; i < pauseToggleConfig.toggles.size(); ++i) {
                AdResponse.Presentation.PauseToggleType toggle = pauseToggleConfig.toggles.get(i);
                ImageView controlView = null;
                // Enum values without a case leave controlView null, and a null icon also yields
                // null, so such entries are skipped.
                switch (toggle) {
                    case PAUSE_RESUME: {
                        controlView = createPlayPauseButton();
                        break;
                    }
                    case TOGGLE_SOUND: {
                        controlView = createSoundButton();
                        break;
                    }
                }
                if (controlView != null) {
                    controlViews.add(Pair.of(toggle, controlView));
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(iconCellSize * 9/10, iconCellSize * 9/10);
                    // Each button fills 9/10 of the cell with a 1/20 margin on every side, e.g.
                    // cell 97 gives an 87 px button and 4 px margins, 95 in all after integer
                    // division.
                    layoutParams.setMargins(iconCellSize/20, iconCellSize/20, iconCellSize/20, iconCellSize/20);
                    leftControls.addView(controlView, layoutParams);
                }
            }
        }

        // SeekBar.getThumb() exists only from API 16, so older versions fall back to the computed
        // bar height.
        int seekBarHeightWithExtrasSpace = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? this.seekBar.getThumb().getIntrinsicHeight() : seekBarHeight;
        LinearLayout rightControls = null;
        if (pauseToggleConfig.actions != null && pauseToggleConfig.actions.size() > 0) {
            rightControls = new LinearLayout(this.context);
            rightControls.setOrientation(LinearLayout.HORIZONTAL);
            rightControls.setGravity(Gravity.CENTER_VERTICAL);
            // Iterates backwards, so the first action in the list ends up rightmost.
            for (int i = pauseToggleConfig.actions.size() - 1; i >= 0; --i) {
                AdResponse.Presentation.PauseToggleAction action = pauseToggleConfig.actions.get(i);
                ImageView controlView = null;
                switch (action) {
                    case PAUSE_RESUME: {
                        controlView = createPlayPauseButton();
                        break;
                    }
                    case TOGGLE_SOUND: {
                        controlView = createSoundButton();
                        break;
                    }
                }
                if (controlView != null) {
                    controlViews.add(Pair.of(action, controlView));
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(iconCellSize * 9/10, iconCellSize * 9/10);
                    layoutParams.setMargins(iconCellSize/20, iconCellSize/20, iconCellSize/20, iconCellSize/20);
                    rightControls.addView(controlView, layoutParams);
                }
            }
        }

        LinearLayout base = new LinearLayout(context);
        base.setOrientation(LinearLayout.HORIZONTAL);
        base.setGravity(Gravity.CENTER);

        if (leftControls != null) {
            base.addView(leftControls, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        base.addView(positionLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, seekBarHeight));
        // Weight 1, with the labels at wrap_content width, gives the seek bar all the remaining
        // width.
        base.addView(this.seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, seekBarHeightWithExtrasSpace, 1));
        base.addView(durationLabel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, seekBarHeight));

        if (rightControls != null) {
            base.addView(rightControls, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        FrameLayout.LayoutParams baseParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);

        addView(base, baseParams);

        // The config's label value is converted through ViewUtils.toColor and used as the fill of
        // the rounded strip.
        ViewUtils.setBackground(this, ViewHelper.roundedBackground(ViewUtils.toColor(pauseToggleConfig.label)));
    }

    /**
     * Returns the bitmap for a toggle or action key. For pause/resume it gives the highlighted
     * pause icon while paused, the pause icon while playing and the play icon in any other state.
     * For sound it gives on or off from the shared soundEnabled flag. Any other object or enum
     * value returns null.
     */
    @Nullable
    final Bitmap iconFor(Object obj) {
        Bitmap pauseBtnIcon = null;

        if (controller.videoPlayer.isPaused()) {
            pauseBtnIcon = pauseHighlightIcon;
        } else if (controller.videoPlayer.isPlayingState()) {
            pauseBtnIcon = pauseIcon;
        } else {
            pauseBtnIcon = playIcon;
        }

        Bitmap soundBtnIcon = controller.playbackController.soundEnabled.get() ? soundOnIcon : soundOffIcon;

        if (obj instanceof AdResponse.Presentation.PauseToggleType) {
            switch ((AdResponse.Presentation.PauseToggleType) obj) {
                case PAUSE_RESUME: {
                    return pauseBtnIcon;
                }
                case TOGGLE_SOUND: {
                    return soundBtnIcon;
                }
            }
        }
        if (obj instanceof AdResponse.Presentation.PauseToggleAction) {
            switch ((AdResponse.Presentation.PauseToggleAction) obj) {
                case PAUSE_RESUME: {
                    return pauseBtnIcon;
                }
                case TOGGLE_SOUND: {
                    return soundBtnIcon;
                }
            }
        }
        return null;
    }

    /**
     * Builds the pause/resume button for both toggle and action entries using the PauseToggleType
     * key, since iconFor returns the same icon for either; a tap calls togglePlayback whatever the
     * paused state.
     */
    @Nullable
    private ImageView createPlayPauseButton() {
        final Bitmap btnIcon = iconFor(AdResponse.Presentation.PauseToggleType.PAUSE_RESUME);
        if (btnIcon == null) {
            return null;
        }
        ImageView img = new ImageView(context);
        img.setImageBitmap(btnIcon);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (controller.videoPlayer.isPaused()) {
                        controller.togglePlayback();
                    } else {
                        controller.togglePlayback();
                    }
                } catch (Throwable t) { ErrorReporter.reportError(t); }
            }
        });
        return img;
    }

    /**
     * Formats as minutes:seconds with truncation and no hour field, e.g. 125000 ms gives 2
     * minutes, 5000 ms left, 5 seconds, "02:05"; 3600000 ms gives "60:00".
     */
    static String formatTime(int ms) {
        int minutes = ms / 1000 / 60;
        ms -= minutes * 1000 * 60;
        int remainingSeconds = ms / 1000;
        return String.format("%02d:%02d", minutes, remainingSeconds);
    }

    /**
     * Builds the sound button with the icon iconFor returns at creation; a tap asks the controller
     * to set the opposite of the current soundEnabled value.
     */
    @Nullable
    private ImageView createSoundButton() {
        Bitmap btnIcon = iconFor(AdResponse.Presentation.PauseToggleType.TOGGLE_SOUND);
        if (btnIcon == null) {
            return null;
        }
        ImageView img = new ImageView(context);
        img.setImageBitmap(btnIcon);
        img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    controller.setSound(! controller.playbackController.soundEnabled.get());
                } catch (Throwable t) { ErrorReporter.reportError(t); }
            }
        });
        return img;
    }
}
