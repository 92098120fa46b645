package com.elvovia.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Static view helpers of the ad views: removal, fades, corner buttons, layout params, views of
 * cached images and text, colours, visibility checks and the button icons.
 */
final class ViewUtils {
    // The icons are plain placeholders of one solid colour each, told apart by colour and a word.
    static final Bitmap spinnerBitmap = solid(48, Color.LTGRAY, "");
    static final Bitmap pauseHighlightIcon = solid(48, Color.YELLOW, "Pause");
    static final Bitmap soundOnIcon = solid(48, Color.GREEN, "Sound");
    static final Bitmap soundOffIcon = solid(48, Color.RED, "Mute");
    static final Bitmap largePauseIcon = solid(96, Color.MAGENTA, "Pause");
    static final Bitmap largePlayIcon = solid(96, Color.CYAN, "Play");
    static final Bitmap largePauseHighlightIcon = solid(96, Color.YELLOW, "Pause");
    static final Bitmap largeSoundOnIcon = solid(96, Color.GREEN, "Sound");
    static final Bitmap largeSoundOffIcon = solid(96, Color.RED, "Mute");
    private static final Bitmap clickIcon = solid(48, Color.BLUE, "Info");
    private static final Bitmap closeIcon = solid(48, Color.DKGRAY, "Close");
    private static final Bitmap infoIcon = solid(48, Color.WHITE, "Ad");

    private ViewUtils() {
    }

    private static Bitmap solid(int size, int color, String word) {
        Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        // Black on a light colour, white on a dark one.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 > 128000 ? Color.BLACK : Color.WHITE);
        paint.setTextSize(size / 4f);
        paint.setTextAlign(Paint.Align.CENTER);
        new Canvas(b).drawText(word, size / 2f, (size + paint.getTextSize() * 0.7f) / 2f, paint);
        return b;
    }

    /**
     * Removes the view from its parent; a null view or one without a parent is left as it is.
     */
    static void removeFromParent(@Nullable View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    static void cancelAnimation(@Nullable View view) {
        if (view != null) {
            view.clearAnimation();
        }
    }

    static Animation fadeInAnimation() {
        Animation a = new AlphaAnimation(0.0f, 1.0f);
        a.setDuration(100);
        return a;
    }

    static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /**
     * "#RRGGBB" or "#AARRGGBB"; anything unparsable gives transparent.
     */
    static int toColor(@Nullable String color) {
        try {
            return Color.parseColor(color);
        } catch (RuntimeException e) {
            return Color.TRANSPARENT;
        }
    }

    /**
     * Side of a corner icon in an area of the given size: a tenth of its shorter side.
     */
    static int computeSize(int width, int height) {
        return Math.min(width, height) / 10;
    }

    /**
     * Places a square of the given size in a corner of an area of rootWidth x rootHeight at the
     * top left of the parent; index stacks further views of the same corner inwards.
     */
    static FrameLayout.LayoutParams createLayoutParams(AdResponse.Element.Corner corner, int size, int index, int rootWidth, int rootHeight) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.LEFT);
        boolean right = corner == AdResponse.Element.Corner.TOP_RIGHT || corner == AdResponse.Element.Corner.BOTTOM_RIGHT;
        boolean bottom = corner == AdResponse.Element.Corner.BOTTOM_LEFT || corner == AdResponse.Element.Corner.BOTTOM_RIGHT;
        params.leftMargin = right ? rootWidth - size * (index + 1) : size * index;
        params.topMargin = bottom ? rootHeight - size : 0;
        return params;
    }

    // Top left: the click button.
    static View createTopLeftView(Context context, final VideoPlayerView player, final AdController controller) {
        ImageView view = iconView(context, clickIcon);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.handleClick(player.getPosition());
            }
        });
        return view;
    }

    // Top right: the close button.
    static View createTopRightView(Context context, final VideoPlayerView player, final AdController controller) {
        ImageView view = iconView(context, closeIcon);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.handleClose(player.getPosition());
            }
        });
        return view;
    }

    // Bottom right: the sound button.
    static FrameLayout createBottomRightView(Context context, AdController controller) {
        FrameLayout layout = new FrameLayout(context);
        setupBottomRightView(context, layout, controller);
        return layout;
    }

    /**
     * Fills the layout with the sound icon of the controller's current state; a tap toggles it.
     */
    static void setupBottomRightView(Context context, final FrameLayout layout, final AdController controller) {
        layout.removeAllViews();
        ImageView icon = iconView(context, controller.soundEnabled.get() ? soundOnIcon : soundOffIcon);
        layout.addView(icon, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                controller.setSoundEnabledWithLayout(!controller.soundEnabled.get(), layout);
            }
        });
    }

    static ImageView createIconView(Context context) {
        return iconView(context, infoIcon);
    }

    private static ImageView iconView(Context context, Bitmap bitmap) {
        ImageView view = new ImageView(context);
        view.setImageBitmap(bitmap);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return view;
    }

    static TextView createCountdownView(Context context, int rootWidth, int rootHeight) {
        TextView view = new TextView(context);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(0x80000000);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, computeSize(rootWidth, rootHeight) * 0.6f);
        return view;
    }

    /**
     * The bitmap of a downloaded link, or null while it is not in the cache.
     */
    @Nullable
    static Bitmap loadBitmap(AdCache cache, @Nullable AdResponse.Link link) {
        String path = AdUtil.getContentUrl(cache, link);
        return path == null ? null : BitmapFactory.decodeFile(path);
    }

    @Nullable
    static ImageView createImageView(Context context, AdCache cache, @Nullable AdResponse.Link link) {
        Bitmap bitmap = loadBitmap(cache, link);
        if (bitmap == null) {
            return null;
        }
        ImageView view = new ImageView(context);
        view.setImageBitmap(bitmap);
        return view;
    }

    /**
     * A text view in the given colour and background; textSize (px) may be null, and singleLine
     * keeps it to one line.
     */
    static TextView createTextView(Context context, String text, String color, String background, int gravity, @Nullable Integer textSize, boolean singleLine) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(toColor(color));
        view.setBackgroundColor(toColor(background));
        view.setGravity(gravity);
        if (textSize != null) {
            view.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        view.setSingleLine(singleLine);
        return view;
    }

    @SuppressWarnings("deprecation")
    static float getScale(WebView webView) {
        return webView.getScale();
    }

    /**
     * Whether the view is attached, shown, and at least partly inside the screen.
     */
    static boolean isOnScreen(Context context, View view) {
        if (!view.isShown() || view.getWindowToken() == null) {
            return false;
        }
        Rect rect = new Rect();
        return view.getGlobalVisibleRect(rect);
    }

    /**
     * Whether at least minimumArea pixels of the view are visible; the visible part is left in rect.
     */
    static boolean isAreaVisible(View view, Rect rect, int minimumArea) {
        if (!view.isShown() || !view.getGlobalVisibleRect(rect)) {
            return false;
        }
        return rect.width() * rect.height() >= minimumArea;
    }
}
