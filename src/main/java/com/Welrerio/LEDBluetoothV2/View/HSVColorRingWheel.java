/*
 * Same square-wheel geometry as the brightness wheel, but it draws a fixed ring image and keeps
 * the marker at 0.7 of indicatorRadius whatever the saturation. A touch sets the hue from its
 * angle around the centre and hands the resulting full colour to an
 * HSVColorWheel.OnColorChangedListener. Saturation and value start at 1, and setColor keeps only
 * the hue of the colour it is given.
 */
package com.Welrerio.LEDBluetoothV2.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.graphics.BitmapUtils;
import com.Welrerio.LEDBluetoothV2.Common.Logger;
import com.Welrerio.LEDBluetoothV2.R;

public class HSVColorRingWheel extends View
{
private Paint paint;
private HSVColorWheel.OnColorChangedListener listener;
private Point indicatorPos;
private final Context context;
private float center;
float[] hsv;
private int padding;
private int indicatorSize;
private Bitmap wheelBitmap;
private int pixelStep;
private int[] wheelPixels;
private int[] sampleColors;
private int sampleWidth;
private int sampleHeight;
private float outerRadius;
private float innerRadius;
private float ringWidth;
private float indicatorRadius;
private Rect wheelRect;

public HSVColorRingWheel(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.paint = new Paint();
    // Saturation and value stay 1 unless written elsewhere, so reported colours are fully
    // saturated and bright.
    this.hsv = new float[] { 0.0f, 1.0f, 1.0f };
    this.indicatorPos = new Point();
    this.context = context;
    this.initDimensions();
}

public HSVColorRingWheel(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    this.paint = new Paint();
    this.hsv = new float[] { 0.0f, 1.0f, 1.0f };
    this.indicatorPos = new Point();
    this.context = context;
    this.initDimensions();
}

private void loadWheelBitmap() {
    if (!this.isInEditMode()) {
        // In the layout editor the blank bitmap from onSizeChanged stays, so only the marker is
        // drawn.
        this.wheelBitmap = BitmapUtils.decodeResource(this.getContext(), R.drawable.hsv_cct_ring_wheel);
    }
    this.invalidate();
}

private void initDimensions() {
    final float density = this.context.getResources().getDisplayMetrics().density;
    // At density 2: pixelStep 4 px (also the marker line width), indicatorSize 20 px, padding 10
    // px.
    this.pixelStep = (int)(2.0f * density);
    this.indicatorSize = (int)(10.0f * density);
    this.paint.setStrokeWidth(this.pixelStep);
    this.padding = this.indicatorSize / 2;
}

public int colorAt(final int x, final int y, final float[] hsv) {
    final int relX = (int)(x - this.center);
    final int relY = (int)(y - this.center);
    // Degrees in [-180, 180] with y down; the 180 shift means a touch right of centre gives hue
    // 180 and one left of centre lands at the red end.
    final double angle = Math.atan2(relY, relX) / Math.PI * 180.0;
    hsv[0] = (float)angle + 180.0f;
    Logger.debug("---------hsv[0]:" + String.valueOf(hsv[0]) + "---------hsv[1]:" + String.valueOf(hsv[1]) + "---------hsv[2]:" + String.valueOf(hsv[2]));
    // Also writes the hue into the caller's array, which onTouchEvent passes as this.hsv so the
    // marker follows the touch.
    return Color.HSVToColor(hsv);
}

protected void onDraw(final Canvas canvas) {
    if (this.wheelBitmap != null) {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, 3));
        canvas.drawBitmap(this.wheelBitmap, null, this.wheelRect, paint);
        final float rad = this.hsv[0] / 180.0f * (float) Math.PI;
        // The negated cosine and sine undo the 180-degree shift; the fixed 0.7 keeps the marker on
        // one circle, so hue 0 sits at 0.7 * indicatorRadius left of centre.
        this.indicatorPos.x = this.wheelRect.left + (int)(-Math.cos(rad) * 0.7f * this.indicatorRadius + this.center);
        this.indicatorPos.y = this.wheelRect.top + (int)(-Math.sin(rad) * 0.7f * this.indicatorRadius + this.center);
        canvas.drawLine(this.indicatorPos.x - this.indicatorSize, this.indicatorPos.y, this.indicatorPos.x + this.indicatorSize, this.indicatorPos.y, this.paint);
        canvas.drawLine(this.indicatorPos.x, this.indicatorPos.y - this.indicatorSize, this.indicatorPos.x, this.indicatorPos.y + this.indicatorSize, this.paint);
    }
}

protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    final int chosenDimension = Math.min(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
    this.setMeasuredDimension(chosenDimension, chosenDimension);
}

protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    this.wheelRect = new Rect(this.padding, this.padding, w - this.padding, h - this.padding);
    this.wheelBitmap = Bitmap.createBitmap(w - this.padding * 2, h - this.padding * 2, Bitmap.Config.ARGB_8888);
    // Measured from wheelRect's corner; the touch code subtracts wheelRect.left and top to match.
    this.center = Math.min(this.wheelRect.width(), this.wheelRect.height()) / 2;
    this.indicatorRadius = 0.97f * this.center;
    this.sampleWidth = this.wheelRect.width() / this.pixelStep;
    this.sampleHeight = this.wheelRect.height() / this.pixelStep;
    this.outerRadius = Math.min(this.sampleWidth, this.sampleHeight) / 2;
    this.innerRadius = 0.97f * this.outerRadius;
    this.ringWidth = this.outerRadius - this.innerRadius;
    this.sampleColors = new int[this.sampleWidth * this.sampleHeight];
    this.wheelPixels = new int[this.wheelRect.width() * this.wheelRect.height()];
    this.loadWheelBitmap();
}

public boolean onTouchEvent(final MotionEvent event) {
    final int actionMasked = event.getActionMasked();
    if (actionMasked == MotionEvent.ACTION_DOWN) {
        // colorAt only runs when a listener is set, so without one a touch redraws but leaves the
        // marker where it was.
        if (this.listener != null) {
            final int color = this.colorAt((int)event.getX() - this.wheelRect.left, (int)event.getY() - this.wheelRect.top, this.hsv);
            this.listener.onColorChanged(color);
        }
        this.invalidate();
        return true;
    }
    // Other actions go to the default View handling.
    if (actionMasked != MotionEvent.ACTION_MOVE) {
        return super.onTouchEvent(event);
    }
    if (this.listener != null) {
        final int color = this.colorAt((int)event.getX() - this.wheelRect.left, (int)event.getY() - this.wheelRect.top, this.hsv);
        this.listener.onColorChanged(color);
    }
    this.invalidate();
    return true;
}

public void setColor(final int color) {
    Color.colorToHSV(color, this.hsv);
    // Only the hue is kept: a dark red such as 0xFF800000 stores hue 0 with saturation and value
    // reset to 1.
    this.hsv[1] = 1.0f;
    this.hsv[2] = 1.0f;
    this.invalidate();
}

public void setListener(final HSVColorWheel.OnColorChangedListener listener) {
    this.listener = listener;
}
}
