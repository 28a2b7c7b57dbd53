/*
 * Shows a square colour-wheel image with a crosshair and turns touches into full-brightness HSV
 * colours. A white disc covers the wheel middle, and touches within 0.16 of the radius give white.
 * onSizeChanged sets the drawing rectangle, centre and radius and loads the image. onTouchEvent
 * sends each down or move point through pickColor into the shared hsv array and to the listener.
 * onDraw maps that array back to a crosshair position, and setColor writes the array without
 * calling the listener.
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
import com.Welrerio.LEDBluetoothV2.Common.App;
import com.Welrerio.LEDBluetoothV2.R;

@SuppressLint("Instantiatable")
public class HSVColorWheelCopyForFlux extends View {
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
     * onDraw reads it. pickColor leaves index 2 alone, so touched colours keep value 1.
     */
    float hsv[] = new float[]{0, 0, 1};
    private Point indicatorPoint = new Point();
    private int indicatorSize;
    private int indicatorHalf;

    public HSVColorWheelCopyForFlux(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    public HSVColorWheelCopyForFlux(Context context, AttributeSet attributeSet, int def) {
        super(context, attributeSet, def);
        this.context = context;
        init();
    }

    private void loadBitmap() {
        // In the layout editor the blank bitmap made in onSizeChanged stays in place, so only the
        // disc and the crosshair are drawn.
        if (!isInEditMode()) {
            this.bitmap = BitmapUtils.decodeResource(getContext(), R.drawable.hsv_color_wheel);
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
        final double d = Math.sqrt(cx * cx + cy * cy);
        result[0] = (float) (Math.atan2(cy, cx) / Math.PI * 180f) + 180;
        // Saturation is the distance divided by wheelRadius, clamped to 1 beyond the ring.
        result[1] = Math.max(0f, Math.min(1f, (float) (d / wheelRadius)));

        // The inner zone snaps to saturation 0, which is white at value 1. With wheelRadius 130, a
        // touch 20 px out gives about 0.154 and becomes 0.
        if (result[1] <= 0.16f )
        {
            result[1] = 0.0f;
        }
        return Color.HSVToColor(result);
    }
    protected void onDraw(Canvas canvas) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, bounds,null);
            float radian = hsv[0] / 180f * (float) Math.PI;
            // This reverses pickColor: negating cos and sin undoes the added 180, so hue 180 lies
            // to the right of the centre.
            indicatorPoint.x = bounds.left + (int) (- Math.cos(radian) * hsv[1] * wheelRadius + center);
            indicatorPoint.y = bounds.top + (int) (- Math.sin(radian) * hsv[1] * wheelRadius + center);

            // The disc radius comes from App.getInstance().dpToPxRounded(20.0f). It is drawn after
            // the wheel and before the crosshair, so it hides the wheel middle but not the
            // crosshair. For the square size from onMeasure, the view centre is the wheel centre.
            // With w 300 and indicatorHalf 15, bounds.left 15 plus centre 135 gives 150.
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, App.getInstance().dpToPxRounded(20.0f),backgroundPaint);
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
                // the crosshair do not move. With a listener, every down or move event is
                // reported, even a repeated colour.
                if (listener != null) {
                    listener.onColorChanged(pickColor(x, y, hsv));
                }
                invalidate();
                // Returning true consumes the gesture, so the following move events reach this
                // view.
                return true;
        }
        return super.onTouchEvent(event);
    }

    public void setColor(int color) {
        // Value is forced to 1 to match what pickColor keeps for touched colours. The listener is
        // not called.
        Color.colorToHSV(color, hsv);
        hsv[2] = 1;
        invalidate();
    }

    // 监听
    private OnColorChangedListener listener;

    public void setListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the picked colour as a packed ARGB Integer.
     */
    public interface OnColorChangedListener {
        public void onColorChanged(Integer color);
    }
}
