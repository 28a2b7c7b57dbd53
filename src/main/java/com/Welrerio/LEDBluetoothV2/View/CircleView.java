/*
 * Fills a centred disc whose radius is level times half the smaller side; setLevelAndColor stores
 * both values and redraws.
 */
package com.Welrerio.LEDBluetoothV2.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A disc in the current colour whose radius follows a level from 0 to 1.
 */
public class CircleView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float level;

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLevelAndColor(float level, int color) {
        // Clamped to 0..1, so 1.4 draws a full disc and -0.2 draws nothing.
        this.level = Math.max(0f, Math.min(1f, level));
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // For example, a 100 x 60 view at level 0.5 gets radius 30, drawn as 15.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius * level, paint);
    }
}
