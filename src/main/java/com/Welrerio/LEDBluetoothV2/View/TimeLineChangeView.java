/*
 * Stores start and end levels, a duration in seconds and a start time, and draws them as a
 * straight line across the view above a grey baseline. The start time is shown at the left and the
 * computed end time at the right. setValues takes minutes, while setLine is the shared entry that
 * TimeLineView also uses; both redraw.
 */
package com.Welrerio.LEDBluetoothV2.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

/**
 * Graph of a sunrise/sunset timer: brightness goes in a straight line from the start level at the
 * start time to the end level at the end time.
 */
public class TimeLineChangeView extends View {
    private int startLevel, endLevel, durationSeconds, hour, minute;
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TimeLineChangeView(Context context) {
        this(context, null);
    }

    public TimeLineChangeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stroke width and text size are given in dp and multiplied by the screen density.
        float density = getResources().getDisplayMetrics().density;
        linePaint.setColor(Color.rgb(255, 170, 0));
        linePaint.setStrokeWidth(3 * density);
        textPaint.setColor(Color.GRAY);
        textPaint.setTextSize(12 * density);
    }

    /** Levels in percent, duration in minutes, start time hour:minute. */
    public void setValues(int startLight, int endLight, int durationMin, int hour, int minute) {
        // Converts minutes to seconds, so 30 minutes becomes 1800.
        setLine(startLight, endLight, durationMin * 60, hour, minute);
    }

    protected void setLine(int startLevel, int endLevel, int durationSeconds, int hour, int minute) {
        this.startLevel = startLevel;
        this.endLevel = endLevel;
        this.durationSeconds = durationSeconds;
        this.hour = hour;
        this.minute = minute;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float text = textPaint.getTextSize();
        float left = getPaddingLeft(), right = getWidth() - getPaddingRight();
        // One text height is reserved above the plot and one and a half below it for the time
        // labels.
        float top = getPaddingTop() + text, bottom = getHeight() - getPaddingBottom() - text * 1.5f;
        // The vertical scale tops out at 100, or at the larger level if that exceeds 100, so every
        // level fits.
        int max = Math.max(100, Math.max(startLevel, endLevel));
        // Level 0 sits on the baseline and level max at the top; for example, with top 20 and
        // bottom 120, level 50 of 100 gives y = 70.
        float y0 = bottom - (bottom - top) * startLevel / max;
        float y1 = bottom - (bottom - top) * endLevel / max;
        canvas.drawLine(left, bottom, right, bottom, textPaint);
        canvas.drawLine(left, y0, right, y1, linePaint);
        // Wraps past midnight: 23:30 plus 3600 s is 88200 s, and 88200 % 86400 = 1800, shown as
        // 00:30:00.
        int endTotal = (hour * 3600 + minute * 60 + durationSeconds) % (24 * 3600);
        String start = String.format(Locale.US, "%02d:%02d", hour, minute);
        String end = String.format(Locale.US, "%02d:%02d:%02d", endTotal / 3600, endTotal / 60 % 60, endTotal % 60);
        canvas.drawText(start, left, getHeight() - getPaddingBottom() - text * 0.3f, textPaint);
        // Right-aligned by measuring the label's width.
        canvas.drawText(end, right - textPaint.measureText(end), getHeight() - getPaddingBottom() - text * 0.3f, textPaint);
    }
}
