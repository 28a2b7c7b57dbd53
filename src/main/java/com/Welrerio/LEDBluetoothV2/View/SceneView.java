/*
 * Draws the bitmap stretched into the bottom square of the view, which is as wide as the view.
 */
package com.Welrerio.LEDBluetoothV2.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Scene background: the picture fills a square band, as wide as the view, at the bottom of the
 * view (SceneActivity samples lamp colours from the same band).
 */
public class SceneView extends View {
    private Bitmap image;

    public SceneView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImage(Bitmap bitmap) {
        image = bitmap;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (image == null) return;
        int w = getWidth(), h = getHeight();
        // The destination top is h - w, so a 400 x 700 view uses rows 300 to 700. If the view is
        // wider than tall, the top is negative and the picture extends above the view.
        canvas.drawBitmap(image, null, new Rect(0, h - w, w, h), null);
    }
}
