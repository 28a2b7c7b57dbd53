/*
 * Clips the image drawing to a rounded rectangle whose corner radius is a quarter of the smaller
 * side.
 */
package com.Welrerio.LEDBluetoothV2.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/** ImageView drawn with rounded corners. */
public class RoundedImageView extends ImageView {
    private final Path clipPath = new Path();

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 4f;
        clipPath.reset();
        clipPath.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), radius, radius, Path.Direction.CW);
        // Save and restore limit the clip to the superclass drawing; for example, a 200 x 100 view
        // gets 25-pixel corners.
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
