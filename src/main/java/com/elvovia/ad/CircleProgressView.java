/*
 * Draws a circular progress indicator: a filled oval, with an arc for the elapsed part and one for
 * the remaining part, both starting at the top. onProgress stores the values and asks for a
 * redraw, and the drawing rectangle follows the view size. Colors come from the label element's
 * text, color and font fields.
 */
package com.elvovia.ad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

final class CircleProgressView extends View implements ProgressListener {
    private final Paint remainingPaint;
    private final Paint progressPaint;
    private final Paint fillPaint;
    /**
     * Starting at 1 of 1 keeps current * 360 / total free of a zero divisor before the first
     * progress update.
     */
    private int current = 1, total = 1;
    private RectF rect;

    CircleProgressView(Context context, AdResponse.Element.ElementLabel text) {
        super(context);

        remainingPaint = new Paint();
        remainingPaint.setColor(ViewUtils.toColor(text.text));
        remainingPaint.setStyle(Paint.Style.STROKE);

        progressPaint = new Paint();
        progressPaint.setColor(ViewUtils.toColor(text.color));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(5f);

        fillPaint = new Paint();
        fillPaint.setColor(ViewUtils.toColor(text.font));

        // The view is not yet sized here, so this rectangle is replaced in onSizeChanged once real
        // dimensions are known.
        rect = new RectF(5, 5, getWidth() - 5, getHeight() - 5);
    }

    @Override
    public void onProgress(int current, int total) {
        this.current = current;
        this.total = total;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawOval(rect, fillPaint);
        // Both arcs start at the top (270 and -90 are the same angle). With current 250 and total
        // 1000, progress sweeps 90 degrees clockwise and the remaining arc sweeps 270 degrees the
        // other way; integer math truncates.
        canvas.drawArc(rect, 270, -(360 - current * 360 / total), false, remainingPaint);
        canvas.drawArc(rect, -90, current * 360 / total, false, progressPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        try {
            // The 5-pixel inset matches the progress stroke width, so the stroke stays inside the
            // view.
            rect = new RectF(5, 5, w - 5, h - 5);
            invalidate();
        } catch (Throwable e) {
            ErrorReporter.reportError(e);
        }
    }
}
