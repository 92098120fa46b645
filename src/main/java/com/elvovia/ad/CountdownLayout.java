/*
 * Shows a countdown as a CircleProgressView with a centered single-line label on top. Each
 * progress update sets the label to the remaining amount divided by 1000 and forwards the values
 * to the circle. The label's text size follows the view height, scaled down for larger totals,
 * which need more digits.
 */
package com.elvovia.ad;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Locale;

final class CountdownLayout extends FrameLayout implements ProgressListener {
    private final CircleProgressView circleView;
    private final TextView label;
    private final float textScale;

    CountdownLayout(Context context, AdResponse.Element.ElementLabel text, int total) {
        super(context);
        
        circleView = new CircleProgressView(context, text);
        addView(circleView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        label = new TextView(context);
        final LayoutParams labelParams = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        // The height is still 0 during construction, so the usable text size is set in
        // onSizeChanged.
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getHeight() * 0.8f);
        label.setTextColor(ViewUtils.toColor(text.background));
        label.setSingleLine();
        addView(label, labelParams);

        // Longer totals need more digits, so the text is drawn smaller.
        if (total >= 100_000) {
            // For example, a total of 15000 falls in the middle band and gets 0.65 of the height.
            textScale = 0.5f;
        } else if (total >= 10_000) {
            textScale = 0.65f;
        } else {
            textScale = 0.8f;
        }
    }

    @Override
    public void onProgress(int current, int total) {
        // Integer division truncates: a total of 15000 with current 2500 shows 12.
        label.setText(String.format(Locale.ENGLISH, "%d", (total - current) / 1000));

        circleView.onProgress(current, total);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        try {
            // Text size in pixels is the height times the scale, so a 100-pixel view with scale
            // 0.8 uses 80 px.
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getHeight() * textScale);
        } catch (Throwable e) {
            ErrorReporter.reportError(e);
        }
    }
}
