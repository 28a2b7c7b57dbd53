/*
 * Draws a disc, white by default, with a dark grey rim, then the label text on top. setColor
 * repaints the disc, and setSceneLampBeans stores the device list and sets the label. It is
 * created from code with a context only.
 */
package com.Welrerio.LEDBluetoothV2.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Data.SceneDeviceDetails;

import java.util.List;

/**
 * A lamp over the scene picture: a disc in the lamp's colour with an optional label (e.g. "G"
 * for a group). It carries the details of the devices it stands for.
 */
public class SceneLampView extends TextView {
    /**
     * Kept as passed in, not copied.
     */
    private List<SceneDeviceDetails> sceneLampBeans;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rim = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SceneLampView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextColor(Color.BLACK);
        fill.setColor(Color.WHITE);
        rim.setStyle(Paint.Style.STROKE);
        rim.setStrokeWidth(3);
        rim.setColor(Color.DKGRAY);
    }

    public List<SceneDeviceDetails> getSceneLampBeans() {
        return sceneLampBeans;
    }

    public void setSceneLampBeans(List<SceneDeviceDetails> beans) {
        sceneLampBeans = beans;
        // More than one device shows "G"; a null, empty or single-device list clears the text.
        setText(beans != null && beans.size() > 1 ? "G" : "");
    }

    public void setColor(int color) {
        fill.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The radius is inset by 2 so that the 3-pixel rim, which is centred on the circle, stays
        // inside the bounds.
        float r = Math.min(getWidth(), getHeight()) / 2f - 2;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, fill);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, rim);
        // The text is drawn last so it sits over the disc.
        super.onDraw(canvas);
    }
}
