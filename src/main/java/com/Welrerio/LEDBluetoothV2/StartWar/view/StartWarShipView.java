/*
 * Draws a ship image with a ring of short arc segments above it and two vertical ladder lines over
 * it, and lets the user paint those segments and ladder steps by touch. onSizeChanged loads and
 * scales the image and derives the geometry from it: circle centre and radius, ladder position and
 * step, blur filters, and the angle-to-light table. onDraw and onTouch depend on these values, so
 * both rely on onSizeChanged having run first. A touch is turned into either a snapped arc start
 * angle or a ladder step index. The matching colour is stored in arcColors or lineColors, the view
 * is redrawn, and the listener receives a light number: 1–40 for the ring and 41–62 for the
 * ladder.
 */
package com.Welrerio.LEDBluetoothV2.StartWar.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;

import com.Welrerio.LEDBluetoothV2.R;

import java.util.HashMap;

public class StartWarShipView extends View implements View.OnTouchListener {

    private int strokeWidth = dpToPx(8);        // 画笔宽度
    private int radius;                         // 半径
    private int centerX;                        // 圆心X坐标
    private int centerY;                        // 圆心Y坐标
    private float arcSweep = 5;                 // 圆弧间隔扫角
    /**
     * 45 - 5 * 6 = 15; angleToIndex adds half of it (7.5) to each 45° group start, so a group of
     * six 5° segments is centred in its 45° slice.
     */
    private float arcStartOffset = 45 - arcSweep * 6;   // 圆弧扫角开始偏移量
    private RectF arcBounds;                    // 圆弧绘制的外切矩形
    private float leftLineX;                    // 梯子左侧线X坐标
    private float rightLineX;                   // 梯子右侧线X坐标
    private float ladderTop;                    // 梯子顶部Y坐标
    private float ladderBottom;                 // 梯子底部Y坐标
    private float ladderHeight;                 // 梯子高度
    private float ladderStep;                   // 梯子步距

    private int shipImageRes = R.drawable.tz_img_spaceship;
    private int shipImageRes2 = R.drawable.tz_img_spaceship_2;
    /**
     * Holds 1 or 2 and is kept so that onSizeChanged can reload the same image at the new size.
     */
    private int shipImageMode = 1;
    private Bitmap shipBitmap;                  // 飞船图片
    private int bitmapX;                        // 飞船图片X坐标
    private int bitmapY;                        // 飞船图片Y坐标

    /**
     * Until enabled, onTouch still tracks pressed but returns false without painting anything.
     */
    private boolean touchEnabled = false;

    private Paint bitmapPaint = new Paint();    // 画笔 - 位图
    private Paint arcPaint = new Paint();       // 画笔 - 圆弧
    private Paint linePaint = new Paint();      // 画笔 - 线

    private BlurMaskFilter[] blurFilters;       // 画笔模糊滤镜数组
    private int selectedColor = Color.GREEN;    // 画笔选中颜色
    /**
     * Keys are whole-degree start angles as returned by angleToIndex, measured clockwise from the
     * positive x axis like Canvas.drawArc; removing a key leaves that segment undrawn.
     */
    private SparseIntArray arcColors = new SparseIntArray();    // 圆弧扫角<->扫过的颜色的key-value映射表
    private SparseIntArray lineColors = new SparseIntArray();   // 梯子线段序号<->颜色的key-value映射表

    /**
     * Filled in onSizeChanged; keys are the same start angles used in arcColors.
     */
    private HashMap<Integer, Integer> angleIndexMap = new HashMap<>();  // 圆弧扫角度数<->灯圈序号key-value映射表
    /**
     * Coordinates of the previous accepted event; an event at exactly the same point is ignored.
     */
    private float lastTouchX = 0;
    private float lastTouchY = 0;

    private boolean pressed = false;// 是否处于按下状态

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel, e.g. 3 dp at density 1.5 gives 4.5
     * + 0.5 = 5.
     */
    private int dpToPx(float dp) {
        return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Picks the scale that fits the whole bitmap inside the target while keeping its aspect ratio,
     * e.g. 400x800 into 300x300 gives scaleX 1.33 <= scaleY 2.67, so the result is 150x300.
     */
    private int[] fitSize(Bitmap bitmap, int targetW, int targetH) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        float scaleX = w / (float) targetW;
        float scaleY = h / (float) targetH;
        int newW = (scaleX <= scaleY) ? (w * targetH / h) : targetW;
        int newH = (scaleX <= scaleY) ? targetH : (h * targetW / w);
        return new int[]{newW, newH};
    }

    /**
     * Maps a canvas angle in degrees to the truncated start angle of the 5° segment containing it,
     * e.g. 20° lies in group 0 (7.5–37.5), (20 - 7.5) / 5 = 2.5 truncates to 2, and 7.5 + 10 =
     * 17.5 becomes 17.
     */
    private int angleToIndex(double angle) {
        for (int i = 0; i < 8; i++) {
            float start = i * 45 + arcStartOffset / 2;
            float end = start + 6 * arcSweep;
            // 单独处理两个角度
            if (i == 1 || i == 2) {
                // Groups 1 and 2 keep only two segments, shifted 10° in: group 1 covers 62.5–72.5
                // and group 2 covers 107.5–117.5.
                start += 2 * arcSweep;
                end = start + 2 * arcSweep;
            }
            // 角度判断
            if (angle >= start && angle <= end) {
                // Snaps down to the segment boundary, then truncates the half-degree, so all start
                // angles end in 2 or 7.
                return (int) (start + arcSweep * ((int) ((angle - start) / arcSweep)));
            }
        }
        // Angles in the gaps between groups, such as 40°, match no segment.
        return -1;
    }

    public StartWarShipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Software layer so the BlurMaskFilter glow drawn in onDraw is rendered;
        // hardware-accelerated canvases on older Android versions ignore mask filters.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setOnTouchListener(this);
    }

    public StartWarShipView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setOnTouchListener(this);
    }

    private void loadShipBitmap(int resId) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resId);
        int originalW = bitmap.getWidth();
        int originalH = bitmap.getHeight();
        // Leaves 6 stroke widths of horizontal and 2 of vertical margin for the ring and its glow;
        // the result depends on the view's current width and height.
        int[] size = fitSize(bitmap, (int) (getWidth() - 6 * strokeWidth),
                (int) (getHeight() - 2 * strokeWidth));
        int newW = size[0];
        int newH = size[1];
        Matrix matrix = new Matrix();
        matrix.postScale(newW / (float) originalW, newH / (float) originalH);
        // Scales the decoded bitmap to the fitted size, with filtering for smoother scaling.
        shipBitmap = Bitmap.createBitmap(bitmap, 0, 0, originalW, originalH, matrix, true);
    }

    public void setShipImage(int mode) {
        // Mode 1 picks the first ship image and mode 2 the second; any other mode returns without
        // changing the stored mode or the bitmap.
        int resId = mode == 1 ? shipImageRes : mode == 2 ? shipImageRes2 : -1;
        if (resId == -1)
            return;
        shipImageMode = mode;
        loadShipBitmap(resId);
        invalidate();
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 绘制圆弧
        for (BlurMaskFilter blurFilter : blurFilters) {
            // Seven passes per segment: six solid blurs of growing radius build a glow, and the
            // final null filter draws the sharp stroke on top.
            arcPaint.setMaskFilter(blurFilter);
            for (int i = 0; i < arcColors.size(); i++) {
                int startAngle = arcColors.keyAt(i);
                arcPaint.setColor(arcColors.get(startAngle));
                canvas.drawArc(arcBounds, startAngle, arcSweep, false, arcPaint);
            }
        }
        // 画飞船底图
        if (shipBitmap != null) {
            // The ship is drawn after the arcs so that the image covers any arc it overlaps, and
            // before the ladder lines so they stay visible on it.
            canvas.drawBitmap(shipBitmap, bitmapX, bitmapY, bitmapPaint);
        }
        // 绘制梯子线
        for (BlurMaskFilter blurFilter : blurFilters) {
            linePaint.setMaskFilter(blurFilter);
            for (int i = 0; i < lineColors.size(); i++) {
                int start = lineColors.keyAt(i);
                // A stored key k spans from ladderTop + k * ladderStep to one step lower, and it
                // is drawn on both ladder lines.
                linePaint.setColor(lineColors.get(start));
                // 左侧梯子
                canvas.drawLine(leftLineX, ladderTop + start * ladderStep,
                        leftLineX, ladderTop + (start + 1) * ladderStep, linePaint);
                // 右侧梯子
                canvas.drawLine(rightLineX, ladderTop + start * ladderStep,
                        rightLineX, ladderTop + (start + 1) * ladderStep, linePaint);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Reloads the image of the chosen mode at the new size.
        setShipImage(shipImageMode);
        // Centres the bitmap horizontally and leaves 2 stroke widths above it; radius below then
        // equals half the bitmap width, e.g. view 1000 px and bitmap 800 px give bitmapX 100 and
        // radius 400.
        bitmapX = (getWidth() - shipBitmap.getWidth()) / 2;
        bitmapY = (2 * strokeWidth);

        radius = (getWidth() - 2 * bitmapX) / 2;
        centerX = bitmapX + radius;
        // The circle's top edge lines up with the top of the bitmap.
        centerY = bitmapY + radius;

        // The ladder lines are placed at fixed fractions of the scaled bitmap: 13.5% and 88% of
        // its width, starting at 59% of its height and spanning 30.5% of it.
        leftLineX = bitmapX + 0.135f * shipBitmap.getWidth();
        rightLineX = bitmapX + 0.88f * shipBitmap.getWidth();
        ladderTop = bitmapY + 0.59f * shipBitmap.getHeight();
        ladderHeight = 0.305f * shipBitmap.getHeight();
        ladderBottom = ladderTop + ladderHeight;
        // 22 equal steps, indexed 0–21 in onTouch and onDraw.
        ladderStep = ladderHeight / 22;

        // Square bounds of side 2 * radius, so drawArc traces the circle defined by centerX,
        // centerY and radius.
        arcBounds = new RectF(bitmapX, bitmapY, bitmapX + (2 * radius), bitmapY + (2 * radius));
        arcPaint.setAntiAlias(true);    // 开启抗锯齿
        arcPaint.setStrokeWidth(strokeWidth);    // 设置画笔宽度
        arcPaint.setStyle(Paint.Style.STROKE);          // 设置画笔风格
        // Blur radii 5–30 in pixels, with a trailing null for the plain pass; onDraw loops over
        // this array, so it must exist before the first draw.
        blurFilters = new BlurMaskFilter[]{
                new BlurMaskFilter(5, BlurMaskFilter.Blur.SOLID),
                new BlurMaskFilter(10, BlurMaskFilter.Blur.SOLID),
                new BlurMaskFilter(15, BlurMaskFilter.Blur.SOLID),
                new BlurMaskFilter(20, BlurMaskFilter.Blur.SOLID),
                new BlurMaskFilter(25, BlurMaskFilter.Blur.SOLID),
                new BlurMaskFilter(30, BlurMaskFilter.Blur.SOLID),
                null,
        };
        linePaint.setAntiAlias(true);    // 开启抗锯齿
        // Fixed at 10 px, unlike the arc stroke, which is given in dp.
        linePaint.setStrokeWidth(10);    // 设置画笔宽度
        linePaint.setStyle(Paint.Style.STROKE);          // 设置画笔风格

        // 圆弧起始角度 -> 灯序号
        angleIndexMap.put(107, 1);
        // Light numbers run from 1 at 107° clockwise through 40 at 67°, wrapping past 360°; each
        // key is a start angle that angleToIndex can return.
        angleIndexMap.put(112, 2);
        angleIndexMap.put(142, 3);
        angleIndexMap.put(147, 4);
        angleIndexMap.put(152, 5);
        angleIndexMap.put(157, 6);
        angleIndexMap.put(162, 7);
        angleIndexMap.put(167, 8);
        angleIndexMap.put(187, 9);
        angleIndexMap.put(192, 10);
        angleIndexMap.put(197, 11);
        angleIndexMap.put(202, 12);
        angleIndexMap.put(207, 13);
        angleIndexMap.put(212, 14);
        angleIndexMap.put(232, 15);
        angleIndexMap.put(237, 16);
        angleIndexMap.put(242, 17);
        angleIndexMap.put(247, 18);
        angleIndexMap.put(252, 19);
        angleIndexMap.put(257, 20);
        angleIndexMap.put(277, 21);
        angleIndexMap.put(282, 22);
        angleIndexMap.put(287, 23);
        angleIndexMap.put(292, 24);
        angleIndexMap.put(297, 25);
        angleIndexMap.put(302, 26);
        angleIndexMap.put(322, 27);
        angleIndexMap.put(327, 28);
        angleIndexMap.put(332, 29);
        angleIndexMap.put(337, 30);
        angleIndexMap.put(342, 31);
        angleIndexMap.put(347, 32);
        angleIndexMap.put(7, 33);
        angleIndexMap.put(12, 34);
        angleIndexMap.put(17, 35);
        angleIndexMap.put(22, 36);
        angleIndexMap.put(27, 37);
        angleIndexMap.put(32, 38);
        angleIndexMap.put(62, 39);
        angleIndexMap.put(67, 40);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // pressed is updated for every event, before the touchEnabled check.
        final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                break;
            case MotionEvent.ACTION_MOVE:
                pressed = true;
                break;
            case MotionEvent.ACTION_UP:
                pressed = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                break;
            default:
                break;
        }
        if (!touchEnabled)
            return false;
        final float x = event.getX();
        final float y = event.getY();
        // 避免重复事件
        if (x == lastTouchX && y == lastTouchY)
            return true;
        // Stored before any hit test, so a point that misses every target still counts for the
        // duplicate check.
        lastTouchX = x;
        lastTouchY = y;
        // 上半部分逻辑
        if (y < (centerY + radius + strokeWidth)) {
            // Shifts the touch to the circle centre and flips y so that up is positive.
            float x2 = x - centerX;
            float y2 = (y - centerY) * -1;
            // Offset that turns the 0–90° atan result into a clockwise canvas angle: upper right
            // 360 - a, lower right a, upper left 180 + a, lower left 180 - a.
            float sub = 0;
            if (x2 > 0) {
                if (y2 > 0) {
                    sub = -360;
                } else if (y2 < 0) {
                    sub = 0;
                } else {
                    sub = 0;
                }
            } else if (x2 < 0) {
                if (y2 > 0) {
                    sub = 180;
                } else if (y2 < 0) {
                    sub = -180;
                } else {
                    sub = 0;
                }
            } else {
                sub = 0;
            }
            // Accepts touches out to radius + 2 stroke widths from the centre; both sides of the
            // comparison are squared to avoid a square root.
            int rr = (radius + 2 * strokeWidth) * (radius + 2 * strokeWidth);
            if (Math.pow(x2, 2) + Math.pow(y2, 2) <= rr) {
                double angle = Math.toDegrees(Math.atan(Math.abs(y2 / x2)));
                // E.g. an upper-right touch at a = 30° gives |30 - 360| = 330, which lies in group
                // 7 (322.5–352.5) and snaps to 327, light 28.
                int index = angleToIndex(Math.abs(angle + sub));
                if (index == -1) return true;
                // SparseIntArray.get returns 0 for an unpainted segment, so repeating the colour
                // already stored does nothing and triggers no callback.
                if (arcColors.get(index) == selectedColor) {
                    return true;
                }
                // Black erases: the key is removed so the segment is no longer drawn, and the
                // listener still receives Color.BLACK.
                if (selectedColor != Color.BLACK)
                    arcColors.put(index, selectedColor);
                else
                    arcColors.delete(index);

                invalidate();
                if (colorChangeListener == null) return true;
                // Painted segments whose start angle is not in the table are drawn but not
                // reported.
                Integer position = angleIndexMap.get(index);
                if (position == null) return true;
                colorChangeListener.onColorChanged(position, selectedColor);
            }
            return true;
        }
        // 梯子部分逻辑
        if (y >= ladderTop && y <= ladderBottom) {
            // E.g. with ladderStep 10 and a touch 35 px below ladderTop, the step is 3 and the
            // reported light is 44.
            int position = (int) ((y - ladderTop) / ladderStep) ;
            // A touch exactly on ladderBottom gives 22 and is rejected here.
            if (position <0 || position>21) return true;
            if (lineColors.get(position) == selectedColor) {
                return true;
            }
            if (selectedColor != Color.BLACK)
                lineColors.put(position, selectedColor);
            else
                lineColors.delete(position);

            invalidate();
            if (colorChangeListener == null) return true;
            // Offsets ladder steps past the 40 ring lights, giving lights 41–62.
            colorChangeListener.onColorChanged(position + 41, selectedColor);
        }
        return true;
    }

    public void setColor(int color) {
        // Applies to later touches only; segments that are already painted keep their colour.
        selectedColor = color;
    }

    private OnColorChangeListener colorChangeListener;

    /**
     * light is 1–40 for ring segments and 41–62 for ladder steps; color is Color.BLACK when a
     * segment is cleared.
     */
    public interface OnColorChangeListener {
        void onColorChanged(int light, int color);
    }

    // 设置
    public void setOnColorChangeListener(OnColorChangeListener listener) {
        this.colorChangeListener = listener;
    }

}
