/*
 * Turns a standard SeekBar on its side by swapping width and height when measuring and sizing, and
 * by rotating the canvas before drawing. Touch is handled here instead: the finger's height on the
 * track sets the progress, and the stored listener receives the start, change and stop callbacks.
 */
package com.Welrerio.LEDBluetoothV2.View;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/** SeekBar drawn bottom (0) to top (max). Touch changes report fromUser = true. */
public class VerticalSeekBar extends SeekBar {
    /**
     * Kept here because onTouchEvent calls the listener directly; the superclass also receives it.
     */
    private OnSeekBarChangeListener listener;

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        listener = l;
        super.setOnSeekBarChangeListener(l);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Swapped so that the superclass lays out its track along the view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // Measured with swapped specs, then the measured result is swapped back.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Rotating by -90 degrees and shifting by the height maps the horizontal bar onto the
        // vertical view, with 0 at the bottom.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Re-applies the swapped size after every progress change, including changes set from
        // code.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getAction()) {
            // ACTION_DOWN falls through to the move case, so a tap both starts tracking and sets
            // the progress at once.
            case MotionEvent.ACTION_DOWN:
                if (listener != null) listener.onStartTrackingTouch(this);
            case MotionEvent.ACTION_MOVE:
                int track = getHeight() - getPaddingTop() - getPaddingBottom();
                // Measured up from the bottom padding: with height 200, no padding and a touch at
                // y 50, pos is 0.75, which gives 75 for max 100. The Math.max guard avoids
                // dividing by zero on an empty track.
                float pos = (getHeight() - getPaddingBottom() - event.getY()) / Math.max(track, 1);
                int progress = Math.round(Math.max(0f, Math.min(1f, pos)) * getMax());
                // The listener is told only when the value actually changes, always with fromUser
                // true.
                if (progress != getProgress()) {
                    setProgress(progress);
                    if (listener != null) listener.onProgressChanged(this, progress, true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) listener.onStopTrackingTouch(this);
                break;
        }
        return true;
    }
}
