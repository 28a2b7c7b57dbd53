/*
 * Draws a white ring at the view centre, with cross hairs twice its radius long each way;
 * setPreviewSize resizes the view to given dimensions.
 */
package com.Welrerio.LEDBluetoothV2.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Sight laid over the camera preview: a ring and cross hairs marking the centre pixel whose
 * colour is picked.
 */
public class ImagePreviewView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ImagePreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3);
        paint.setColor(Color.WHITE);
    }

    /**
     * Works only once the view has layout params, for example after it is added to a parent;
     * before that the call does nothing.
     */
    public void setPreviewSize(int width, int height) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null) {
            lp.width = width;
            lp.height = height;
            setLayoutParams(lp);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy) / 5;
        canvas.drawCircle(cx, cy, r, paint);
        canvas.drawLine(cx - 2 * r, cy, cx + 2 * r, cy, paint);
        canvas.drawLine(cx, cy - 2 * r, cx, cy + 2 * r, paint);
    }
}
