/*
 * Square view that draws a colour-wheel image scaled into a padded rectangle, plus a cross marker
 * whose direction comes from the hue in hsv and whose distance from the centre comes from its
 * saturation. onSizeChanged sets the geometry and loads the image; it must run before any touch or
 * draw, since both use wheelRect and center. A touch turns its angle around the centre into a hue,
 * stores it in hsv, reports the whole-degree hue to the AngleListener and redraws. setAngle moves
 * the marker from outside.
 */
package com.Welrerio.LEDBluetoothV2.View;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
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

@SuppressLint("Instantiatable")
public class HSVBrightnessWheel extends View
{
/**
 * Drawable taken from the first styleable attribute, falling back to a built-in wheel image.
 */
int bitmapResId;
private Paint paint;
private AngleListener angleListener;
private Point indicatorPos;
private final Context context;
private float center;
/**
 * Hue, saturation and value shared by colorAt, onDraw and setAngle; saturation 0.9 puts the marker
 * at 0.9 of indicatorRadius.
 */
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

public HSVBrightnessWheel(Context context, AttributeSet attrs) {
    super(context, attrs);
    TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.HSVBrightnessWheel);
    bitmapResId = typedArray.getResourceId(0, R.drawable.hsv_coolcolor_wheel);
    typedArray.recycle();
    this.paint = new Paint();
    this.hsv = new float[] { 0.0f, 0.9f, 1.0f };
    this.indicatorPos = new Point();
    this.context = context;
    this.initDimensions();
}

public HSVBrightnessWheel(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.HSVBrightnessWheel);
    bitmapResId = typedArray.getResourceId(0, R.drawable.hsv_coolcolor_wheel);
    typedArray.recycle();
    this.paint = new Paint();
    this.hsv = new float[] { 0.0f, 0.9f, 1.0f };
    this.indicatorPos = new Point();
    this.context = context;
    this.initDimensions();
}

private void loadWheelBitmap() {
    if (!this.isInEditMode()) {
        // In the layout editor the blank bitmap from onSizeChanged stays, so only the marker is
        // drawn.
        this.wheelBitmap = BitmapUtils.decodeResource(this.getContext(), this.bitmapResId);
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
    // x and y are relative to wheelRect's corner, as center is.
    final int relX = (int)(x - this.center);
    final int relY = (int)(y - this.center);
    // Degrees in [-180, 180] with y pointing down; adding 180 means a touch right of centre gives
    // hue 180 and one directly below gives 270.
    final double angle = Math.atan2(relY, relX) / Math.PI * 180.0;
    hsv[0] = (float)angle + 180.0f;
    Logger.debug("---------hsv[0]:" + String.valueOf(hsv[0]) + "---------hsv[1]:" + String.valueOf(hsv[1]));
    // The hue is written into the caller's array, so passing this.hsv moves the marker.
    return Color.HSVToColor(hsv);
}

protected void onDraw(final Canvas canvas) {
    if (this.wheelBitmap != null) {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        // Adds the anti-alias and bitmap-filter flags (1 | 2) to every paint, smoothing the scaled
        // image.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, 3));
        canvas.drawBitmap(this.wheelBitmap, null, this.wheelRect, paint);
        final float rad = this.hsv[0] / 180.0f * (float) Math.PI;
        // The negated cosine and sine undo colorAt's 180-degree shift, so the marker lands where
        // touched: hue 180 gives cos = -1 and places it right of centre.
        this.indicatorPos.x = this.wheelRect.left + (int)(-Math.cos(rad) * this.hsv[1] * this.indicatorRadius + this.center);
        this.indicatorPos.y = this.wheelRect.top + (int)(-Math.sin(rad) * this.hsv[1] * this.indicatorRadius + this.center);
        canvas.drawLine(this.indicatorPos.x - this.indicatorSize, this.indicatorPos.y, this.indicatorPos.x + this.indicatorSize, this.indicatorPos.y, this.paint);
        canvas.drawLine(this.indicatorPos.x, this.indicatorPos.y - this.indicatorSize, this.indicatorPos.x, this.indicatorPos.y + this.indicatorSize, this.paint);
    }
}

protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
    // The smaller side wins, so the view is square.
    final int chosenDimension = Math.min(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
    this.setMeasuredDimension(chosenDimension, chosenDimension);
}

protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // Inset by padding on each side; a 300 px view with padding 10 gives a 280 px rect, center 140
    // and indicatorRadius 135.8.
    this.wheelRect = new Rect(this.padding, this.padding, w - this.padding, h - this.padding);
    this.wheelBitmap = Bitmap.createBitmap(w - this.padding * 2, h - this.padding * 2, Bitmap.Config.ARGB_8888);
    // Measured from wheelRect's corner, which is why touch code subtracts wheelRect.left and top
    // and onDraw adds them back.
    this.center = Math.min(this.wheelRect.width(), this.wheelRect.height()) / 2;
    this.indicatorRadius = 0.97f * this.center;
    this.sampleWidth = this.wheelRect.width() / this.pixelStep;
    this.sampleHeight = this.wheelRect.height() / this.pixelStep;
    this.outerRadius = Math.min(this.sampleWidth, this.sampleHeight) / 2;
    this.innerRadius = 0.97f * this.outerRadius;
    this.ringWidth = this.outerRadius - this.innerRadius;
    this.sampleColors = new int[this.sampleWidth * this.sampleHeight];
    this.wheelPixels = new int[this.wheelRect.width() * this.wheelRect.height()];
    // Outside edit mode this replaces the blank bitmap created just above.
    this.loadWheelBitmap();
}

public boolean onTouchEvent(final MotionEvent event) {
    final int actionMasked = event.getActionMasked();
    if (actionMasked == MotionEvent.ACTION_DOWN) {
        // colorAt only runs when a listener is set, so without one a touch redraws but leaves the
        // marker where it was.
        if (this.angleListener != null) {
            this.colorAt((int)event.getX() - this.wheelRect.left, (int)event.getY() - this.wheelRect.top, this.hsv);
            // Truncates, so 271.8 is reported as 271.
            final int angle = (int)this.hsv[0];
            this.angleListener.onAngleChanged(angle);
        }
        this.invalidate();
        return true;
    }
    if (actionMasked != MotionEvent.ACTION_MOVE) {
        // Other actions go to the default View handling.
        return super.onTouchEvent(event);
    }
    if (this.angleListener != null) {
        this.colorAt((int)event.getX() - this.wheelRect.left, (int)event.getY() - this.wheelRect.top, this.hsv);
        final int angle = (int)this.hsv[0];
        this.angleListener.onAngleChanged(angle);
    }
    this.invalidate();
    return true;
}

public void setAngle(final int angle) {
    // Degrees in the same frame as colorAt, where 180 points right of centre.
    this.hsv[0] = angle;
    this.invalidate();
}

public void setListener(final AngleListener listener) {
    this.angleListener = listener;
}

public interface AngleListener
{
    void onAngleChanged(int angle);
}
}
