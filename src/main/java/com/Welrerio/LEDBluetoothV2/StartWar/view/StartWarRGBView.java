/*
 * Image view that shows a logo with the red, green and blue parts of a color written onto it in a
 * custom font. setColorNumber draws the three numbers onto a fresh copy of the current logo and
 * displays that copy. setTheme swaps the logo and redraws the stored color on the new one.
 */
package com.Welrerio.LEDBluetoothV2.StartWar.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.Welrerio.LEDBluetoothV2.R;

public class StartWarRGBView extends AppCompatImageView {

    private int logoResId= R.drawable.tz_rgb_logo;
    private int logoResId2= R.drawable.tz_rgb_logo_2;
    // 文字画笔
    private Paint textPaint=new Paint();
    private Bitmap logoBitmap;
    /**
     * Last color shown, kept so that setTheme can redraw it on a new logo.
     */
    private int colorNumber =Color.WHITE;

    public StartWarRGBView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public StartWarRGBView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private int dpToPx(float dp){
        // Adding 0.5 before truncating rounds to the nearest pixel: 21dp at density 1.5 gives 31.5
        // + 0.5 = 32.
        return (int) (dp * getContext().getResources().getDisplayMetrics().density + 0.5f);
    }

    private void initView(){
        // Loads the theme-1 logo, which must exist before setColorNumber copies it below.
        logoBitmap =BitmapFactory.decodeResource(getContext().getResources(),logoResId);
        textPaint.setTextSize(dpToPx(21));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.WHITE);
        Typeface typeface=Typeface.createFromAsset(getContext().getAssets(),"fonts/ncc1701a.ttf");
        textPaint.setTypeface(typeface);
        // 设置颜色
        setColorNumber(Color.WHITE);
    }

    public void setTheme(int theme){
        Resources resources;
        int logoRes;
        if (theme==1){
            resources=getContext().getResources();
            logoRes=logoResId;
        } else if (theme==2){
            resources=getContext().getResources();
            logoRes=logoResId2;
        } else {
            return;
        }
        // Both themes read from the same resources; only the drawable differs.
        logoBitmap=BitmapFactory.decodeResource(resources,logoRes);
        setColorNumber(colorNumber);
    }

    /**
     * 在Logo上绘制颜色的RGB数值并显示
     * 坐标与图源有关，如图源变动则需要重新计算坐标进行修改
     *
     * @param colorNumber 需要绘制在图案上的颜色
     */
    public void setColorNumber(int colorNumber){
        this.colorNumber = colorNumber;
        String colorR, colorG, colorB;
        colorR = "" + Color.red(colorNumber);
        colorG = "" + Color.green(colorNumber);
        colorB = "" + Color.blue(colorNumber);

        // The numbers are drawn on a mutable ARGB_8888 copy, so the decoded logo stays clean and
        // each call starts without the previous numbers.
        Bitmap copyBitmap = logoBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(copyBitmap);
        // With center alignment, each x is the middle of a number and each y is its baseline,
        // given in dp and converted for the current density.
        canvas.drawText(colorB, dpToPx(26), dpToPx(42), textPaint);
        canvas.drawText(colorG, dpToPx(238), dpToPx(38), textPaint);
        canvas.drawText(colorR, dpToPx(135), dpToPx(200), textPaint);
        canvas.save();
        setImageBitmap(copyBitmap);
    }
}
