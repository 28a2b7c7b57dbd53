/*
 * Sizes its text after every layout. It starts from the size read at construction and steps down
 * one pixel at a time until the text fits, then applies that size.
 */
package smb.android.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A one-line TextView that shrinks its text until it fits its width.
 */
public class AutofitTextView extends TextView {

    /**
     * The upper bound, read once in the constructor. Later calls to setTextSize made here never
     * change it.
     */
    private float maxTextSize;

    public AutofitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine();
        maxTextSize = getTextSize();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        float size = maxTextSize;
        getPaint().setTextSize(size);
        // The loop stops at 8 px, or at once while the width is not known yet (0 or less).
        while (width > 0 && size > 8 && getPaint().measureText(getText().toString()) > width) {
            size -= 1;
            getPaint().setTextSize(size);
        }
        // The size is applied only when it changed, because setTextSize requests another layout.
        if (size != getTextSize()) {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }
}
