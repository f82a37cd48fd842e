/*
 * Draws a white ring and a centered number inside the largest square that fits the view. The two
 * setters store a value and invalidate, and onDraw works out stroke, bounds and text size from the
 * current width and height.
 */
package com.belvovik.mobileads.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring that shows the seconds left: the arc is progress out of the maximum, the number is the
 * progress.
 */
public class CircleProgress extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int progressMax = 0;
    private int progress = 0;

    public CircleProgress(Context context) {
        this(context, null);
    }

    public CircleProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setColor(Color.WHITE);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgressMax(int progressMax) {
        this.progressMax = progressMax;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        // The stroke is a tenth of the side, and the bounds are inset by half a stroke so the ring
        // stays inside the view; for a 100 px side, stroke 10 and bounds 5 to 95.
        float stroke = size / 10;
        ringPaint.setStrokeWidth(stroke);
        bounds.set(stroke / 2, stroke / 2, size - stroke / 2, size - stroke / 2);
        // Only the number is drawn while the maximum is 0 or less. The arc starts at twelve
        // o'clock (-90 degrees) and sweeps clockwise; progress 3 of 10 sweeps 108 degrees.
        if (progressMax > 0) {
            canvas.drawArc(bounds, -90, 360f * progress / progressMax, false, ringPaint);
        }
        textPaint.setTextSize(size / 2.5f);
        // Subtracting half of descent plus ascent centers the glyphs vertically on the middle
        // line.
        canvas.drawText(String.valueOf(progress), size / 2, size / 2 - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}
