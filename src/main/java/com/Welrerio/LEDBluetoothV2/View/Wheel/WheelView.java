/*
 * Draws the current item in a tinted centre band, with dimmed neighbours above and below, and
 * turns vertical drags into item changes. currentItem is the selected index, and offset is the
 * drag distance not yet turned into whole items. Each move converts full item heights into steps;
 * release rounds the remainder to the nearest item and clears it. Item height is the view height
 * divided into visibleItems rows. Touches are ignored until an adapter with items is set.
 */
package com.Welrerio.LEDBluetoothV2.View.Wheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Vertical picker wheel: the selected item sits in the middle band. Dragging scrolls item by item;
 * on release it snaps and the scroll listeners are told. setCurrentItem is silent.
 */
public class WheelView extends View {
    private WheelAdapter adapter;
    private int visibleItems = 5;
    private int currentItem;
    private boolean cyclic;
    /**
     * Pixels of drag not yet turned into item steps; set to zero on release.
     */
    private float offset;
    private float lastY;
    /**
     * Makes onScrollingStarted fire once per drag, on the first move, and onScrollingFinished fire
     * only if a drag started.
     */
    private boolean scrolling;
    private final ArrayList<WheelScrollListener> scrollingListeners = new ArrayList<>();
    private final Paint bandPaint = new Paint();

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bandPaint.setColor(0x3300A0FF);
    }

    public void setViewAdapter(WheelAdapter adapter) {
        this.adapter = adapter;
        invalidate();
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        invalidate();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /**
     * Changes the item at once, without telling the scroll listeners; with no adapter or no items,
     * the call is dropped.
     */
    public void setCurrentItem(int index, boolean animated) {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        if (count == 0) return;
        // Cyclic wheels wrap negatives too, so index -1 of 10 gives 9; non-cyclic wheels clamp, so
        // 12 of 10 gives 9.
        if (cyclic) index = ((index % count) + count) % count;
        else index = Math.max(0, Math.min(count - 1, index));
        currentItem = index;
        invalidate();
    }

    public void addScrollingListener(WheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    private int itemHeight() {
        // For example, height 250 with 5 visible items gives 50; both divisions are guarded
        // against zero.
        return Math.max(1, getHeight() / Math.max(1, visibleItems));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int itemH = itemHeight();
        // Top of the centre band; item k is drawn k item heights from it, shifted by the drag
        // offset.
        int top = getHeight() / 2 - itemH / 2;
        canvas.drawRect(0, top, getWidth(), top + itemH, bandPaint);
        if (adapter == null || adapter.getItemsCount() == 0) return;
        int count = adapter.getItemsCount();
        // Draws one extra row on each side so rows sliding in during a drag are already visible; 5
        // visible items give k from -3 to 3.
        int half = visibleItems / 2 + 1;
        for (int k = -half; k <= half; k++) {
            int index = currentItem + k;
            // Non-cyclic wheels leave blank rows past the ends instead of wrapping.
            if (cyclic) index = ((index % count) + count) % count;
            else if (index < 0 || index >= count) continue;
            // Each item is a new TextView measured and laid out to one row, then drawn straight
            // onto the canvas without being added to the view tree.
            TextView item = adapter.getItemView(index);
            item.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(itemH, MeasureSpec.EXACTLY));
            item.layout(0, 0, getWidth(), itemH);
            if (k != 0) item.setAlpha(0.5f);
            canvas.save();
            canvas.translate(0, top + k * itemH + offset);
            item.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || adapter == null || adapter.getItemsCount() == 0) return false;
        int itemH = itemHeight();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                // Stops parent views from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scrolling) {
                    scrolling = true;
                    for (WheelScrollListener l : scrollingListeners) l.onScrollingStarted(this);
                }
                offset += event.getY() - lastY;
                lastY = event.getY();
                // Dragging down moves to the previous item and dragging up to the next. For
                // example, with item height 50, a 120-pixel downward drag steps back twice and
                // leaves 20.
                while (offset >= itemH && canMove(-1)) { currentItem = step(-1); offset -= itemH; }
                while (offset <= -itemH && canMove(1)) { currentItem = step(1); offset += itemH; }
                // At a non-cyclic end the offset is cleared, so the list can't be pulled past its
                // first or last item.
                if (!canMove(-1) && offset > 0 || !canMove(1) && offset < 0) offset = 0;
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A remainder over half an item snaps one step further, so offset 30 with height
                // 50 steps back one.
                if (offset > itemH / 2f && canMove(-1)) currentItem = step(-1);
                else if (offset < -itemH / 2f && canMove(1)) currentItem = step(1);
                offset = 0;
                invalidate();
                if (scrolling) {
                    scrolling = false;
                    for (WheelScrollListener l : scrollingListeners) l.onScrollingFinished(this);
                }
                break;
        }
        return true;
    }

    private boolean canMove(int delta) {
        int next = currentItem + delta;
        // Cyclic wheels can always move.
        return cyclic || (next >= 0 && next < adapter.getItemsCount());
    }

    private int step(int delta) {
        int count = adapter.getItemsCount();
        // Wraps in both directions; for non-cyclic wheels canMove has already kept the result in
        // range, so the modulo changes nothing.
        return ((currentItem + delta) % count + count) % count;
    }
}
