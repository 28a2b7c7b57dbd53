/*
 * Shows a square wheel image with a crosshair and turns touches into fixed colours rather than a
 * continuous HSV colour. Near the middle a touch gives white, and farther out it gives the colour
 * listed for the 60-degree hue sector touched. pickColor also snaps the shared hsv array, so the
 * crosshair drawn by onDraw jumps to the middle of the chosen sector. setColor maps a sector
 * colour back to that spot. onTouchEvent passes every down or move result to the listener, while
 * setColor does not call it.
 */
package com.Welrerio.LEDBluetoothV2.View;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.graphics.BitmapUtils;
import com.Welrerio.LEDBluetoothV2.R;

@SuppressLint("Instantiatable")
public class HSVColorWheelCopyForGVRGB extends View {
    private final Context context;
    private int strokeWidth;
    private Rect bounds;
    private float center;
    private int cellCountX;
    private int cellCountY;
    private Bitmap bitmap;
    private int[] cellColors;
    private int[] pixels;
    private float innerCellRadius;
    private float wheelRadius;
    private float cellRadius;
    private float cellGap;
    private Paint linePaint = new Paint();
    private Paint backgroundPaint = new Paint();
    /**
     * Holds hue in degrees, saturation from 0 to 1, and value. pickColor and setColor write it and
     * onDraw reads it. In this view it records where to draw the crosshair, not the reported
     * colour.
     */
    float hsv[] = new float[]{0, 0, 1};
    private Point indicatorPoint = new Point();
    private int indicatorSize;
    private int indicatorHalf;

    public HSVColorWheelCopyForGVRGB(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public HSVColorWheelCopyForGVRGB(Context context, AttributeSet attributeSet, int def) {
        super(context, attributeSet, def);
        this.context = context;
        init();
    }

    private void loadBitmap() {
        // In the layout editor the blank bitmap made in onSizeChanged stays in place, so only the
        // crosshair is drawn.
        if (!isInEditMode()) {
            this.bitmap = BitmapUtils.decodeResource(getContext(), R.drawable.hsv_color_wheel_gvrgb_cool);
        }
        invalidate();
    }
    private void init(){
        // Sizes scale with screen density. At density 3 the stroke is 6 px, each crosshair arm is
        // 30 px and indicatorHalf is 15 px.
        final float density = context.getResources().getDisplayMetrics().density;
        strokeWidth = (int) (2 * density);
        indicatorSize = (int) (10 * density);
        linePaint.setStrokeWidth(strokeWidth);
        indicatorHalf = indicatorSize / 2;
        backgroundPaint.setColor(Color.WHITE);
    }

    /**
     * Pick a color by touching x, y
     *
     * @param x      image coordinate x
     * @param y      image coordinate y
     * @param result resulting hsv
     * @return resulting color
     */
    public int pickColor(int x, int y, float[] result) {
        // x and y are relative to bounds, so centre is the wheel middle. atan2 plus 180 gives a
        // hue from 0 to 360. A point right of the centre gives 180, a point to the left gives 360,
        // and points above the centre give less than 180.
        final int cx = (int) (x - center);
        final int cy = (int) (y - center);
        // 计算两个点之间的距离
        final double d = Math.sqrt(cx * cx + cy * cy);
        result[0] = (float) (Math.atan2(cy, cx) / Math.PI * 180f) + 180;
        // Saturation is the distance divided by wheelRadius, clamped to 1.
        result[1] = Math.max(0f, Math.min(1f, (float) (d / wheelRadius)));
        int retColor = 0;
        // Values from 0.35 up to 0.53 are pushed out to 0.53, so a touch never leaves the
        // crosshair in that band. Values under 0.1 are raised to 0.1, so a touch at the exact
        // centre stores 0.1.
        if (result[1] > 0.35f && result[1] < 0.53f) {
            result[1] = 0.53f;
        } else if (result[1] < 0.1f) {
            result[1] = 0.10f;
        }
        // After the snap, only touches below 0.35 stay under 0.5. White therefore covers 0.1 to
        // 0.35, and its hue is not snapped, so the crosshair follows the finger's angle there. A
        // touch at 0.4 becomes 0.53 and picks a sector colour.
        if (result[1] < 0.5f) {
            retColor = Color.WHITE;
        } else {
            // Each sector's hue snaps to its middle. A hue of 100 becomes 90 and returns
            // Color.rgb(200, 15, 0), and a hue of 250 becomes 270 and returns Color.BLUE.
            if (result[0] > 0 && result[0] <= 60) {
                result[0] = 30;
                retColor = Color.GREEN;
            } else if (result[0] > 60 && result[0] <= 120) {
                result[0] = 90;
                retColor = Color.rgb(200, 15, 0);
            } else if (result[0] > 120 && result[0] <= 180) {
                result[0] = 150;
                retColor = Color.RED;
            } else if (result[0] > 180 && result[0] <= 240) {
                result[0] = 210;
                retColor = Color.MAGENTA;
            } else if (result[0] > 240 && result[0] <= 300) {
                result[0] = 270;
                retColor = Color.BLUE;
            } else if (result[0] > 300 && result[0] <= 360) {
                result[0] = 330;
                retColor = Color.CYAN;
            }
        }

        return retColor;
    }

    protected void onDraw(Canvas canvas) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, bounds,null);
            // This reverses pickColor: negating cos and sin undoes the added 180, so hue 180 lies
            // to the right of the centre and a snapped hue puts the crosshair mid-sector.
            float radian = hsv[0] / 180f * (float) Math.PI;
            indicatorPoint.x = bounds.left + (int) (- Math.cos(radian) * hsv[1] * wheelRadius + center);
            indicatorPoint.y = bounds.top + (int) (- Math.sin(radian) * hsv[1] * wheelRadius + center);
            // 绘制指示器
            canvas.drawLine(indicatorPoint.x-indicatorSize,indicatorPoint.y,indicatorPoint.x+indicatorSize,indicatorPoint.y,linePaint);
            // Together with the previous line this draws a cross whose arms reach indicatorSize
            // from the point in each direction.
            canvas.drawLine(indicatorPoint.x,indicatorPoint.y-indicatorSize,indicatorPoint.x,indicatorPoint.y+indicatorSize,linePaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Both sides take the smaller offered size whatever the measure mode, so the view is
        // measured square.
        int size = Math.min(width, height);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The drawing area is inset by indicatorHalf on every side. loadBitmap replaces the blank
        // bitmap made here, except in the layout editor.
        bounds = new Rect(indicatorHalf, indicatorHalf, w - indicatorHalf, h - indicatorHalf);
        bitmap = Bitmap.createBitmap(w - indicatorHalf * 2, h - indicatorHalf * 2, Bitmap.Config.ARGB_8888);
        // The integer division happens first, so a bounds width of 271 gives centre 135.
        // wheelRadius is then 97 percent of that.
        center = Math.min(bounds.width(), bounds.height()) / 2;
        wheelRadius = center * 0.97f;
        cellCountX = bounds.width() / strokeWidth;
        cellCountY = bounds.height() / strokeWidth;

        cellRadius = Math.min(cellCountX, cellCountY) / 2;
        innerCellRadius = cellRadius * 0.97f;
        cellGap = cellRadius - innerCellRadius;
        cellColors = new int[cellCountX * cellCountY];
        pixels = new int[bounds.width() * bounds.height()];

        loadBitmap();
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                int x = (int) event.getX() - bounds.left;
                int y = (int) event.getY() - bounds.top;
                // pickColor runs only while a listener is set, so without one the hsv array and
                // the crosshair do not move. With a listener, every event is reported, even a
                // repeated colour.
                if (listener != null) {
                    int retColor = pickColor(x, y, hsv);
                    listener.onColorChanged(retColor);
                }
                invalidate();
                // Returning true consumes the gesture, so the following move events reach this
                // view.
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Places the crosshair by the colour's own hue, except that a sector colour returned by
     * pickColor goes back to the middle of its sector: Color.GREEN lands at 30. The listener is
     * not called.
     */
    public void setColor(int color) {
        Color.colorToHSV(color, hsv);
        hsv[2] = 1;
        // All six colours have saturation 1, so a match is drawn at the full wheelRadius rather
        // than where a touch stored it. Color.WHITE has saturation 0 and is drawn at the exact
        // centre, not in the 0.1 to 0.35 band a touch leaves.
        int[] sectorColors = {Color.GREEN, Color.rgb(200, 15, 0), Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN};
        for (int i = 0; i < sectorColors.length; i++) {
            // The index order matches the sector order in pickColor, so index i maps to hue 30 +
            // 60 * i. Magenta at index 3 gives 210.
            if (sectorColors[i] == color)
                hsv[0] = 30 + 60 * i;
        }
        invalidate();
    }

    // 监听
    private OnColorChangedListener listener;

    public void setListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public interface OnColorChangedListener {
        /**
         * Receives the picked colour as a packed ARGB Integer.
         */
        public void onColorChanged(Integer color);
    }
}
