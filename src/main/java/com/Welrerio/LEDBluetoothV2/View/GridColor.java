/*
 * Custom colour picker drawn around a shifted origin. It draws a hue ring from a sweep gradient, a
 * filled centre disc in the current colour, and two strips below the ring: one running black to
 * colour to white, and one split black/white. Touches are moved into the same origin and
 * hit-tested against each region. The region hit on ACTION_DOWN stays the only one that can change
 * the colour until ACTION_UP. Each pick updates the centre paint and currentColor and goes to the
 * ColorChangedListener, while a press that begins and ends on the disc goes to the
 * ColorClickListener; onDraw and onTouchEvent share the press flags and the centre paint's colour.
 */
package com.Welrerio.LEDBluetoothV2.View;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.Welrerio.LEDBluetoothV2.Common.Logger;
import com.Welrerio.LEDBluetoothV2.R;

public class GridColor extends View {
    /**
     * Display density, written by every constructor call; it is static, so all instances share the
     * value from the most recent one.
     */
    private static float scale;
    private final int[] bwColors;
    private final int[] rectColors;
    private final int[] ringColors;
    private Boolean bwSelected;
    private Paint bwPaint;
    private float bwLeft;
    private float bwTop;
    private float bwRight;
    private float bwBottom;
    private ColorChangedListener changedListener;
    /**
     * Set while a press that began on the centre disc has been dragged off it; onDraw then draws
     * the disc outline at reduced alpha.
     */
    private boolean centerDimmed;
    private Paint centerPaint;
    private float centerRadius;
    /**
     * Last colour picked by touch or passed to setCurrentColor; setPreviewColor on its own leaves
     * it unchanged.
     */
    private int currentColor;
    private boolean enabled;
    private int initialColor;
    private Paint borderPaint;
    private ColorClickListener clickListener;
    private boolean centerPressed;
    private boolean rectVisible;
    private boolean rectSelected;
    private Paint rectPaint;
    private float rectLeft;
    private float rectTop;
    private float rectRight;
    private float rectBottom;
    private Shader rectShader;
    private boolean ringSelected;
    private Paint ringPaint;
    private float ringRadius;
    private int viewHeight;
    private int viewWidth;

    public GridColor(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.rectVisible = true;
        // Starting true makes the first onDraw copy the disc colour into the middle stop of the
        // strip gradient.
        this.ringSelected = true;
        this.enabled = true;
        final DisplayMetrics dm = this.getResources().getDisplayMetrics();
        Logger.verboseDebug(String.valueOf(dm.density), "led:dm");
        GridColor.scale = dm.density;
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GridColor);
        final float width = a.getInteger(0, 320) * dm.density;
        final float height = a.getInteger(1, 250) * dm.density;
        // viewHeight comes from the scaled first attribute and viewWidth from the second; at
        // density 2 with the defaults, 640 and 500 px give viewHeight 512 and viewWidth 383.
        this.viewHeight = (int) (width * 0.8);
        this.viewWidth = (int) (height * 0.767);
        this.initialColor = a.getColor(2, Color.WHITE);
        a.recycle();
        this.setMinimumHeight(this.viewHeight);
        this.setMinimumWidth(this.viewWidth);
        this.ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.ringColors = new int[] { Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED };
        // Centred at the origin, which onDraw moves to the wheel centre by translating the canvas;
        // the seven stops are evenly spaced, as hueColor assumes when it maps a fraction of a turn
        // to a pair of stops.
        this.ringPaint.setShader(new SweepGradient(0.0f, 0.0f, this.ringColors, null));
        this.ringPaint.setStyle(Paint.Style.STROKE);
        this.ringPaint.setStrokeWidth(height / 4.0f);
        // Radius of the stroke's centre line, placing the ring's outer edge at 0.35 of height;
        // with height 500 the stroke is 125 and ringRadius is 175 - 62.5 = 112.5.
        this.ringRadius = height / 2.0f * 0.7f - this.ringPaint.getStrokeWidth() * 0.5f ;
        (this.centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG)).setColor(this.initialColor);
        this.currentColor = this.initialColor;
        this.centerPaint.setStrokeWidth(5.0f);
        // The disc sits inside the ring's inner edge with a margin: (112.5 - 62.5) * 0.7 = 35 in
        // the same example.
        this.centerRadius = (this.ringRadius - this.ringPaint.getStrokeWidth() / 2.0f) * 0.7f;
        (this.borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG)).setColor(Color.parseColor("#72A1D1"));
        this.borderPaint.setStrokeWidth(2.0f);
        this.rectColors = new int[] { Color.BLACK, this.centerPaint.getColor(), Color.WHITE };
        this.rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (this.rectVisible) {
            this.rectPaint.setStrokeWidth(5.0f);
            // The strip spans the ring's full outer diameter, and rectLeft is exactly -rectRight;
            // rectColor relies on that symmetry to split x into two halves.
            this.rectLeft = - this.ringRadius - this.ringPaint.getStrokeWidth() * 0.5f;
            // Below the ring: its outer edge (175 in the example), plus half the border paint's
            // stroke miter, plus 60 dp.
            this.rectTop = this.ringRadius + this.ringPaint.getStrokeWidth() * 0.5f + this.borderPaint.getStrokeMiter() * 0.5f + GridColor.scale * 60.0f;
            this.rectRight = this.ringRadius + this.ringPaint.getStrokeWidth() * 0.5f;
            this.rectBottom = this.rectTop + GridColor.scale * 30.0f;
        }
        this.bwColors = new int[] { Color.BLACK, Color.BLACK, -10066330, -6710887, Color.WHITE, Color.WHITE };
        (this.bwPaint = new Paint(Paint.ANTI_ALIAS_FLAG)).setStrokeWidth(5.0f);
        this.bwLeft = - this.ringRadius - this.ringPaint.getStrokeWidth() * 0.5f;
        // This strip starts 22 dp below the ring and the gradient strip at 60 dp, each 30 dp tall,
        // so the two never overlap.
        this.bwTop = this.ringRadius + this.ringPaint.getStrokeWidth() * 0.5f + this.borderPaint.getStrokeMiter() * 0.5f + GridColor.scale * 22.0f;
        this.bwRight = this.ringRadius + this.ringPaint.getStrokeWidth() * 0.5f;
        this.bwBottom = this.bwTop + GridColor.scale * 30.0f;
    }

    private int interpolate(final int a, final int b, final float proportion) {
        // Rounds to the nearest step: a = 0, b = 255, proportion 0.5 gives 0 + round(127.5) = 128.
        return a + Math.round(proportion * (b - a));
    }

    private boolean isInBwRect(final float x, final float y) {
        return x <= this.bwRight && x >= this.bwLeft && y <= this.bwBottom && y >= this.bwTop;
    }

    private boolean isInCircle(final float x, final float y, final float r) {
        // Comparing areas is the same as x*x + y*y < r*r, so a point exactly on the edge counts as
        // outside.
        return Math.PI * r * r > (x * x + y * y) * Math.PI;
    }

    // true when the point lies between the inner radius r2 and the outer radius r1
    private boolean isInRing(final float x, final float y, final float r1, final float r2) {
        // Both bounds are strict, so a touch exactly on either edge is outside the ring.
        final double area = (x * x + y * y) * Math.PI;
        return area < r1 * Math.PI * r1 && area > r2 * Math.PI * r2;
    }

    private boolean isInRectArea(final float x, final float y) {
        return x <= this.rectRight && x >= this.rectLeft && y <= this.rectBottom && y >= this.rectTop;
    }

    // left half of the strip gives black, right half near-white
    private int brightnessColor(final int[] colors, final float x) {
        int c = 0;
        // x is relative to the wheel centre and the strip is centred on x = 0, so the sign picks
        // the half; x exactly 0 gives black.
        if (x > 0.0f) {
            c = 254;
        }
        return Color.rgb(c, c, c);
    }

    private int hueColor(final int[] colors, final float unit) {
        // Out-of-range fractions clamp to the end stops.
        if (unit <= 0.0f) {
            return colors[0];
        }
        if (unit >= 1.0f) {
            return colors[colors.length - 1];
        }
        // Picks the segment and the position within it: with seven stops, unit 0.25 gives p = 1.5,
        // so i = 1 (magenta) and p = 0.5 toward blue, giving rgb(128, 0, 255).
        float p = unit * (colors.length - 1);
        final int i = (int)p;
        p -= i;
        final int c0 = colors[i];
        final int c2 = colors[i + 1];
        final int a = this.interpolate(Color.alpha(c0), Color.alpha(c2), p);
        final int r = this.interpolate(Color.red(c0), Color.red(c2), p);
        final int g = this.interpolate(Color.green(c0), Color.green(c2), p);
        final int b = this.interpolate(Color.blue(c0), Color.blue(c2), p);
        return Color.argb(a, r, g, b);
    }

    private int rectColor(final int[] colors, float x) {
        int c0;
        int c2;
        // Left half blends colors[0] to colors[1] and right half colors[1] to colors[2]; with
        // rectRight 175, x = -87.5 becomes 87.5, so unit 0.5 lands halfway from black to the
        // middle colour.
        if (x < 0.0f) {
            c0 = colors[0];
            c2 = colors[1];
            x += this.rectRight;
        }
        else {
            c0 = colors[1];
            c2 = colors[2];
        }
        final float unit = x / this.rectRight;
        final int a = this.interpolate(Color.alpha(c0), Color.alpha(c2), unit);
        final int r = this.interpolate(Color.red(c0), Color.red(c2), unit);
        final int g = this.interpolate(Color.green(c0), Color.green(c2), unit);
        final int b = this.interpolate(Color.blue(c0), Color.blue(c2), unit);
        return Color.argb(a, r, g, b);
    }

    /**
     * Changes only the disc's paint, so getColor and getColorInt keep reporting the last picked
     * colour.
     */
    public void setPreviewColor(final int color) {
        this.centerPaint.setColor(color);
        this.invalidate();
    }

    public String getColor() {
        // With full alpha the hex string has eight digits, and dropping two leaves RRGGBB:
        // 0xFF00FF80 gives "ff00ff80", then "00ff80".
        return Integer.toHexString(this.currentColor).substring(2);
    }

    public int getColorInt() {
        return this.currentColor;
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    protected void onDraw(final Canvas canvas) {
        // Moves the origin to the wheel centre, 50 px above the view's vertical middle;
        // onTouchEvent subtracts the same offsets so hit tests and drawing share coordinates.
        canvas.translate(this.viewWidth / 2, this.viewHeight / 2 - 50);
        canvas.drawCircle(0.0f, 0.0f, this.centerRadius, this.centerPaint);
        if (this.centerPressed || this.centerDimmed) {
            // Saved because setAlpha rewrites the paint colour; restoring it keeps the dimmed
            // alpha out of the next filled disc and out of the colour read on ACTION_UP.
            final int oldColor = this.centerPaint.getColor();
            this.centerPaint.setStyle(Paint.Style.STROKE);
            if (this.centerPressed) {
                this.centerPaint.setAlpha(255);
            }
            else if (this.centerDimmed) {
                this.centerPaint.setAlpha(144);
            }
            // Outline one stroke width (5 px) outside the disc, at full alpha while pressed and
            // alpha 144 while dimmed.
            canvas.drawCircle(0.0f, 0.0f, this.centerRadius + this.centerPaint.getStrokeWidth(), this.centerPaint);
            // Back to FILL, so the next frame's first drawCircle fills again.
            this.centerPaint.setStyle(Paint.Style.FILL);
            this.centerPaint.setColor(oldColor);
        }
        canvas.drawOval(new RectF(-this.ringRadius, -this.ringRadius , this.ringRadius , this.ringRadius), this.ringPaint);
        if (this.rectVisible) {
            // The middle stop follows the disc only during a ring drag or before any touch; picks
            // taken from the strip itself leave its gradient fixed under the finger.
            if (this.ringSelected) {
                this.rectColors[1] = this.centerPaint.getColor();
            }
            // The gradient spans exactly the drawn rectangle, so MIRROR tiling never shows; it is
            // rebuilt each frame because rectColors may have changed.
            this.rectShader = new LinearGradient(this.rectLeft, 0.0f, this.rectRight, 0.0f, this.rectColors, null, Shader.TileMode.MIRROR);
            this.rectPaint.setShader(this.rectShader);
            canvas.drawRect(this.rectLeft, this.rectTop, this.rectRight, this.rectBottom, this.rectPaint);
        }
        final Paint halfPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        halfPaint.setColor(Color.parseColor("#000000"));
        // Split at the strip's midpoint, x = 0, which matches brightnessColor's sign test.
        canvas.drawRect(this.bwLeft, this.bwTop, this.bwLeft + (this.bwRight - this.bwLeft) / 2.0f, this.bwBottom, halfPaint);
        halfPaint.setColor(Color.parseColor("#FFFFFF"));
        canvas.drawRect((this.bwRight - this.bwLeft) / 2.0f + this.bwLeft, this.bwTop, this.bwRight, this.bwBottom, halfPaint);
        final float halfStroke = this.borderPaint.getStrokeWidth() / 2.0f;
        if (this.rectVisible) {
            // Each border line is offset by half the border stroke so it sits just outside the
            // strip, and extended by a full stroke at both ends so the corners close.
            canvas.drawLine(this.rectLeft - halfStroke, this.rectTop - 2.0f * halfStroke, this.rectLeft - halfStroke, this.rectBottom + 2.0f * halfStroke, this.borderPaint);
            canvas.drawLine(this.rectLeft - 2.0f * halfStroke, this.rectTop - halfStroke, this.rectRight + 2.0f * halfStroke, this.rectTop - halfStroke, this.borderPaint);
            canvas.drawLine(this.rectRight + halfStroke, this.rectTop - 2.0f * halfStroke, this.rectRight + halfStroke, this.rectBottom + 2.0f * halfStroke, this.borderPaint);
            canvas.drawLine(this.rectLeft - 2.0f * halfStroke, this.rectBottom + halfStroke, this.rectRight + 2.0f * halfStroke, this.rectBottom + halfStroke, this.borderPaint);
        }
        canvas.drawLine(this.bwLeft - halfStroke, this.bwTop - 2.0f * halfStroke, this.bwLeft - halfStroke, this.bwBottom + 2.0f * halfStroke, this.borderPaint);
        canvas.drawLine(this.bwLeft - 2.0f * halfStroke, this.bwTop - halfStroke, this.bwRight + 2.0f * halfStroke, this.bwTop - halfStroke, this.borderPaint);
        canvas.drawLine(this.bwRight + halfStroke, this.bwTop - 2.0f * halfStroke, this.bwRight + halfStroke, this.bwBottom + 2.0f * halfStroke, this.borderPaint);
        canvas.drawLine(this.bwLeft - 2.0f * halfStroke, this.bwBottom + halfStroke, this.bwRight + 2.0f * halfStroke, this.bwBottom + halfStroke, this.borderPaint);
        super.onDraw(canvas);
    }

    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The raw pixel counts carry no mode bits, so View.onMeasure reads them as UNSPECIFIED and
        // falls back on the minimum sizes set in the constructor, ignoring the parent's
        // constraints.
        super.onMeasure(this.viewWidth, this.viewHeight);
    }

    public boolean onTouchEvent(final MotionEvent event) {
        // Returning false declines the gesture so the parent receives it; drawing is unaffected.
        if (!this.enabled) {
            return false;
        }
        final float x = event.getX() - this.viewWidth / 2;
        final float y = event.getY() - this.viewHeight / 2 + 50.0f;
        // Ring bounds are the stroke's outer and inner edges, 175 and 50 in the constructor
        // example.
        final boolean inRing = this.isInRing(x, y, this.ringRadius + this.ringPaint.getStrokeWidth() / 2.0f, this.ringRadius - this.ringPaint.getStrokeWidth() / 2.0f);
        final boolean inCenter = this.isInCircle(x, y, this.centerRadius);
        final boolean inRect = this.isInRectArea(x, y);
        final boolean inBw = this.isInBwRect(x, y);
        final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_UP: {
                // Clicks only when the press began on the disc and ends on it; a press dragged off
                // is dimmed and releases without a click.
                if (this.centerPressed && inCenter && this.clickListener != null) {
                    final int color = this.centerPaint.getColor();
                    this.clickListener.onColorSelected(color, Color.red(color), Color.green(color), Color.blue(color), x, y);
                }
                // Clearing this stops onDraw from copying later colours into the strip's middle
                // stop.
                if (this.ringSelected) {
                    this.ringSelected = false;
                }
                if (this.rectSelected) {
                    this.rectSelected = false;
                }
                if (this.centerPressed) {
                    this.centerPressed = false;
                }
                if (this.centerDimmed) {
                    this.centerDimmed = false;
                }
                this.invalidate();
                return true;
            }
            // No break: ACTION_DOWN records where the gesture started, then falls into the
            // ACTION_MOVE code so the first touch already picks a colour.
            case MotionEvent.ACTION_DOWN:
                this.ringSelected = inRing;
                this.rectSelected = inRect;
                this.bwSelected = inBw;
                this.centerPressed = inCenter;
            case MotionEvent.ACTION_MOVE: {
                // A pick needs both the starting region and the current point inside it, so
                // dragging from the ring into a strip changes nothing until the finger returns to
                // the ring.
                if (this.ringSelected && inRing) {
                    // Angle measured clockwise from the positive x axis with y pointing down, the
                    // same direction as the sweep gradient; a point at (-50, 0) gives pi, unit
                    // 0.5, so p = 3 lands exactly on cyan.
                    float unit = (float)((float)Math.atan2(y, x) / 6.283185307179586);
                    // Shifts the negative half-turn up by one, keeping unit in [0, 1).
                    if (unit < 0.0f) {
                        ++unit;
                    }
                    this.centerPaint.setColor(this.hueColor(this.ringColors, unit));
                    this.currentColor = this.centerPaint.getColor();
                    if (this.changedListener != null) {
                        final int color = this.centerPaint.getColor();
                        this.changedListener.onColorSelected(color, Color.red(color), Color.green(color), Color.blue(color), x, y);
                    }
                }
                else if (this.rectSelected && inRect) {
                    this.centerPaint.setColor(this.rectColor(this.rectColors, x));
                    this.currentColor = this.centerPaint.getColor();
                    if (this.changedListener != null) {
                        final int color = this.centerPaint.getColor();
                        this.changedListener.onColorSelected(color, Color.red(color), Color.green(color), Color.blue(color), x, y);
                    }
                }
                else if (this.bwSelected && inBw) {
                    this.centerPaint.setColor(this.brightnessColor(this.bwColors, x));
                    this.currentColor = this.centerPaint.getColor();
                    if (this.changedListener != null) {
                        final int color = this.centerPaint.getColor();
                        this.changedListener.onColorSelected(color, Color.red(color), Color.green(color), Color.blue(color), x, y);
                    }
                }
                // Still on the disc after starting there: stay pressed.
                if (this.centerPressed && inCenter) {
                    this.centerPressed = true;
                    this.centerDimmed = false;
                    break;
                }
                // A dimmed press that returns to the disc is re-armed, so a release here still
                // clicks.
                if (this.centerDimmed && inCenter) {
                    this.centerPressed = true;
                    this.centerDimmed = false;
                    break;
                }
                // The finger left the disc during a press; keeping it as dimmed rather than
                // cleared lets a return re-arm it.
                if (this.centerPressed || this.centerDimmed) {
                    this.centerPressed = false;
                    this.centerDimmed = true;
                    break;
                }
                // The gesture did not start on the disc.
                this.centerPressed = false;
                this.centerDimmed = false;
                break;
            }
            default:
                // Other actions, ACTION_CANCEL included, are consumed without changing state or
                // redrawing.
                return true;
        }
        this.invalidate();
        return true;
    }

    public void setChangedListener(final ColorChangedListener listener) {
        this.changedListener = listener;
    }

    public void setCurrentColor(final int color) {
        // Updates both the reported colour and the disc.
        this.currentColor = color;
        this.setPreviewColor(color);
    }

    public void setEnabled(final boolean enable) {
        // Only gates onTouchEvent.
        this.enabled = enable;
    }

    public void setOnClick(final ColorClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setRectVisible(final boolean visible) {
        this.rectVisible = visible;
        this.invalidate();
    }

    /**
     * Called on each ACTION_DOWN or ACTION_MOVE that picks a colour from the ring or a strip, with
     * the touch point relative to the wheel centre.
     */
    public interface ColorChangedListener {
        void onColorSelected(final int color, final int red, final int green, final int blue, final float x, final float y);
    }

    /**
     * Called at most once per gesture, on ACTION_UP, when the press began and ended on the centre
     * disc, with the disc's colour.
     */
    public interface ColorClickListener
    {
        /**
         * x and y are the touch position relative to the centre of the wheel.
         */
        void onColorSelected(int color, final int red, final int green, final int blue, final float x, final float y);
    }
}
