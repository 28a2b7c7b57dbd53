/*
 * Draws the bitmap stretched to fill a circle in the top-left square of the view, with a 4-pixel
 * white rim. Nothing is drawn until setBitmap supplies a bitmap.
 */
package com.Welrerio.LEDBluetoothV2.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round magnifier: shows the given bitmap scaled into a circle with a white rim.
 */
public class SceneShaderView extends View {
    private Bitmap bitmap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SceneShaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rim.setStyle(Paint.Style.STROKE);
        rim.setColor(Color.WHITE);
        rim.setStrokeWidth(4);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) return;
        float r = Math.min(getWidth(), getHeight()) / 2f;
        // A new shader and matrix are built on every draw from the current bitmap and size; CLAMP
        // repeats the edge pixels outside the bitmap.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix m = new Matrix();
        // Scales each axis separately to 2r, so the aspect ratio isn't kept: a 100 x 50 bitmap in
        // a 200-pixel circle scales by 2 and 4.
        m.setScale(2 * r / bitmap.getWidth(), 2 * r / bitmap.getHeight());
        shader.setLocalMatrix(m);
        paint.setShader(shader);
        // The centre is (r, r), not the view centre, so in a non-square view the circle sits
        // against the left or top edge.
        canvas.drawCircle(r, r, r - 2, paint);
        canvas.drawCircle(r, r, r - 2, rim);
    }
}
