/*
 * Keeps sixteen colours and draws them as square cells, eight per row, each with its 1-based
 * number. A slot whose colour has alpha 0 is drawn as a grey outline. Touches do nothing until a
 * listener is set. After that, a tap (on finger up) maps to a cell and opens a picker popup seeded
 * with that cell's colour; pick then stores the chosen colour, redraws and tells the listener.
 * getColors returns the live array, so callers who write into it change the view's state without a
 * redraw.
 */
package com.Welrerio.LEDBluetoothV2.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.Welrerio.LEDBluetoothV2.UserControl.ColorPickerPopup;
import com.Welrerio.LEDBluetoothV2.UserControl.GvRgbColorPickerPopup;

/**
 * The 16 colour slots of a custom mode in a 8 x 2 grid. A colour with alpha 0 is an empty slot.
 * When a listener is set, tapping a slot opens the colour picker for it (the GV RGB picker for type
 * 227) and the chosen colour is stored and reported.
 */
public class Color16View extends View {

    public interface ColorChangeListener {
        void onColorChanged(Integer color, int idx);
    }

    private static final int COLUMNS = 8;
    /**
     * Index 0..15, where row = idx / 8 and column = idx % 8.
     */
    private final int[] colors = new int[16];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int deviceType;
    private boolean textVisible = true;
    private ColorChangeListener listener;

    public Color16View(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int[] getColors() {
        return colors;
    }

    /**
     * idx must be 0..15, or the array access throws.
     */
    public void setItemColor(int idx, int color) {
        colors[idx] = color;
        invalidate();
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setTextVisible(boolean textVisible) {
        this.textVisible = textVisible;
        invalidate();
    }

    public void setOnColorChangedListener(ColorChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Cells are square and sized from the width alone, so the height set in onMeasure must match.
     */
    private float cellSize() {
        return getWidth() / (float) COLUMNS;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Height is width times rows divided by columns: 16 / 8 = 2 rows, so a width of 400 gives
        // a height of 100, which is two 50-pixel rows.
        setMeasuredDimension(width, width * (colors.length / COLUMNS) / COLUMNS);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = cellSize();
        paint.setTextAlign(Paint.Align.CENTER);
        // The text is a third of the cell height, with its baseline at 60% of the cell, which
        // roughly centres the digits.
        paint.setTextSize(size / 3);
        for (int i = 0; i < colors.length; i++) {
            float left = (i % COLUMNS) * size;
            float top = (i / COLUMNS) * size;
            boolean empty = Color.alpha(colors[i]) == 0;
            paint.setStyle(empty ? Paint.Style.STROKE : Paint.Style.FILL);
            paint.setColor(empty ? Color.GRAY : colors[i]);
            canvas.drawRect(left + 2, top + 2, left + size - 2, top + size - 2, paint);
            if (textVisible) {
                paint.setStyle(Paint.Style.FILL);
                // Black text goes on empty slots and light colours (luminance above 0.5); white
                // text goes on dark ones.
                paint.setColor(empty || Color.luminance(colors[i]) > 0.5f ? Color.BLACK : Color.WHITE);
                canvas.drawText(String.valueOf(i + 1), left + size / 2, top + size * 0.6f, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a listener the view returns false and lets touches pass through. With one, it
        // consumes every event but acts only on ACTION_UP.
        if (listener == null || event.getAction() != MotionEvent.ACTION_UP) {
            return listener != null;
        }
        // For example, with cell size 50, a tap at (130, 70) gives column 2, row 1 and idx 10,
        // which is the slot numbered 11.
        int column = (int) (event.getX() / cellSize());
        int row = (int) (event.getY() / cellSize());
        final int idx = row * COLUMNS + column;
        // Taps past the right edge or below the second row are consumed without opening a picker.
        if (column < 0 || column >= COLUMNS || idx < 0 || idx >= colors.length) {
            return true;
        }
        // Type 227 devices use the GV RGB picker and all others use the standard one; both are
        // shown centred on this view.
        if (deviceType == 227) {
            new GvRgbColorPickerPopup(getContext(), colors[idx]) {
                @Override
                public void onColorSelected(Integer color) {
                    pick(idx, color);
                }
            }.showPopup(this, Gravity.CENTER, 0, 0);
        } else {
            new ColorPickerPopup(getContext(), colors[idx]) {
                @Override
                public void onColorSelected(Integer color) {
                    pick(idx, color);
                }
            }.showPopup(this, Gravity.CENTER, 0, 0);
        }
        return true;
    }

    /**
     * The colour is stored before the listener is notified, so a listener that reads getColors
     * sees the new value.
     */
    private void pick(int idx, Integer color) {
        setItemColor(idx, color);
        listener.onColorChanged(color, idx);
    }
}
