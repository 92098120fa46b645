/*
 * Static helpers for the ad overlay's buttons: building an image or text view from button content,
 * rounded solid backgrounds, sizing and gravity for FrameLayout params, a timed fade-out that
 * detaches the view, bulk removal, and tap handling. handleTap ties them together. It cancels a
 * button's animation and re-adds a detached ON_TAP button with a fade-in. It then hands the button
 * to fadeOut, which holds it visible and removes it from its parent when the fade ends. fadeOut
 * and removeAll both cancel animations before acting.
 */
package com.elvovia.ad;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collection;
import java.util.Map;

final class ViewHelper {

    @Nullable
    static View createView(final Context context,
                           final AdCache adContext,
                           AdResponse.Presentation.ButtonContent buttonContent) {
        // Returns null when the content type has no case or the data it needs is missing.
        switch (buttonContent.type) {
            case IMAGE:
                AdResponse.Link actionLink = buttonContent.action;
                // An image button needs an action link that resolves to a local file path; if the
                // file can't be decoded, decodeFile returns null and the view shows no image.
                if (actionLink == null) {
                    return null;
                }
                ImageView imageView = new ImageView(context);
                String imageFilePathname = AdUtil.getContentUrl(adContext, actionLink);
                if (imageFilePathname == null) {
                    return null;
                }
                imageView.setImageBitmap(BitmapFactory.decodeFile(imageFilePathname));
                return imageView;
            case TEXT:
                // add a text button
                AdResponse.Presentation.ButtonLabel buttonLabel = buttonContent.label;
                // A text button needs a label; its colors go through ViewUtils.toColor, and the
                // background gets a 1 px stroke in the same color as the text.
                if (buttonLabel == null) {
                    return null;
                }
                TextView textView = new TextView(context);
                textView.setText(buttonLabel.color);
                textView.setTextColor(ViewUtils.toColor(buttonLabel.font));
                GradientDrawable gd = roundedBackground(ViewUtils.toColor(buttonLabel.text));
                gd.setStroke(1, ViewUtils.toColor(buttonLabel.font));
                textView.setBackgroundDrawable(gd);
                textView.setGravity(Gravity.CENTER);
                return textView;
            default:
                break;
        }
        return null;
    }

    /**
     * Solid fill with a 5 px corner radius, also used for the control bar's background.
     */
    static GradientDrawable roundedBackground(int color) {
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(color);
        gd.setCornerRadius(5f);
        return gd;
    }

    /**
     * Portrait sizes from width/height, anything else from x/y. The height ratio applies to
     * the computed width, e.g. base 1000 with 0.9 and 0.111 gives 900 x 99.
     */
    static FrameLayout.LayoutParams sizedLayoutParams(int orientation,
                                                      AdResponse.Presentation.ButtonSize s,
                                                      int baseLength) {
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            int width = (int) (baseLength * s.width);
            return new FrameLayout.LayoutParams(width, (int) (width * s.height));
        } else {
            int width = (int) (baseLength * s.x);
            return new FrameLayout.LayoutParams(width, (int) (width * s.y));
        }
    }

    /**
     * duration is how long the view stays fully visible before a fixed 100 ms fade; zero fades at
     * once, and a negative value makes setDuration throw.
     */
    static void fadeOut(final View view, int duration) {
        // Animation end callbacks post their work to the main thread instead of acting inline, so
        // removal and the next animation run after the current callback returns.
        final Handler handler = new Handler(Looper.getMainLooper());

        // Clears any earlier animation so only this sequence drives the view.
        ViewUtils.cancelAnimation(view);

        final Animation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setDuration(100);

        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Detaching the view is what makes the fade last, since the alpha animation by
                // itself does not leave the view at zero alpha.
                handler.post(new SafeTask() {
                    @Override
                    public final void execute() {
                        ViewUtils.removeFromParent(view);
                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        if (duration == 0) {
            view.startAnimation(fadeOutAnimation);
        } else {
            // keep the view fully visible for the given duration before fading out
            final Animation stayAnimation = new AlphaAnimation(1.0f, 1.0f);
            stayAnimation.setDuration(duration);
            stayAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    handler.post(new SafeTask() {
                        @Override
                        public final void execute() {
                            // The fade starts only after the hold completes, posted like the
                            // removal above.
                            view.startAnimation(fadeOutAnimation);
                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            view.startAnimation(stayAnimation);
        }
    }

    static void applyGravity(FrameLayout.LayoutParams params, AdResponse.Presentation.ButtonPosition p) {
        // A null position throws from the switch; any value without a case leaves params.gravity
        // unchanged.
        switch (p) {
            case TOP_LEFT:
                params.gravity = Gravity.TOP | Gravity.LEFT;
                break;
            case TOP_CENTER:
                params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                break;
            case TOP_RIGHT:
                params.gravity = Gravity.TOP | Gravity.RIGHT;
                break;
            case MIDDLE_LEFT:
                params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                break;
            case MIDDLE_CENTER:
                params.gravity = Gravity.CENTER;
                break;
            case MIDDLE_RIGHT:
                params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                break;
            case BOTTOM_LEFT:
                params.gravity = Gravity.BOTTOM | Gravity.LEFT;
                break;
            case BOTTOM_CENTER:
                params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                break;
            case BOTTOM_RIGHT:
                params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                break;
            default:
        }
    }

    /**
     * Cancels and detaches every view, then empties the collection, which must therefore support
     * clear().
     */
    static void removeAll(Collection<View> vv) {
        for (View v : vv) {
            ViewUtils.cancelAnimation(v);
            ViewUtils.removeFromParent(v);
        }
        vv.clear();
    }

    /**
     * A null view, or a view absent from visibilityMap, is ignored, though the latter still has
     * its animation cancelled. Only ON_TAP views react: a detached one is re-added to frameLayout
     * with a fade-in. If the style carries a height, that number is passed to fadeOut as the hold
     * time in milliseconds.
     */
    static void handleTap(Map<View, AdResponse.Presentation.ButtonVisibility> visibilityMap, View v, FrameLayout frameLayout, AdResponse.Presentation.ButtonStyle buttonStyle) {
        if (v == null) {
            return;
        }

        ViewUtils.cancelAnimation(v);
        AdResponse.Presentation.ButtonVisibility buttonVisibility = visibilityMap.get(v);
        if (buttonVisibility == null) {
            return;
        }
        switch (buttonVisibility) {
            case ON_TAP:
                // Only a detached view is re-added, so a tap on a visible button skips the fade-in
                // and just restarts its fade-out timer.
                if (v.getParent() == null) {
                    frameLayout.addView(v);
                    v.startAnimation(ViewUtils.fadeInAnimation());
                }
                if (buttonStyle != null && buttonStyle.height != null) {
                    ViewHelper.fadeOut(v, buttonStyle.height);
                }
            default:
                break;
        }
    }
}
