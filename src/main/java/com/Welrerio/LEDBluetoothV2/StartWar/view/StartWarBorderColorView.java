/*
 * Draws a color swatch made of a base image tinted with the chosen color, an untinted overlay
 * image on top, and a centered label showing either a percentage or "DIY". setTheme picks which
 * pair of drawables acts as base and overlay, and scales both from the view's current size, so it
 * gives sensible sizes only once the view has dimensions. onSizeChanged calls setTheme and then
 * centers the images. setColor and setColorBrightness rebuild the tint filter, setNumber changes
 * only the label, and onDraw reads all of this state.
 */
package com.Welrerio.LEDBluetoothV2.StartWar.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.Welrerio.LEDBluetoothV2.R;

public class StartWarBorderColorView extends View {
    private int borderResId=R.drawable.tz_btn_diy_border;
    private int colorResId=R.drawable.tz_btn_diy_color;
    private int colorResId2=R.drawable.tz_btn_diy_color_2;
    private int borderResId2=R.drawable.tz_btn_diy_border_2;
    private Bitmap overlayBitmap=null;
    private Bitmap baseBitmap=null;
    /**
     * bitmapPaint draws the overlay unfiltered, while colorPaint carries the tint for the base
     * image.
     */
    private Paint bitmapPaint=new Paint();
    private Paint colorPaint=new Paint();
    private Paint textPaint=new Paint();
    private int color=Color.WHITE;
    /**
     * SRC_ATOP paints the color only where the base image has pixels and keeps their alpha, so
     * transparent areas stay clear.
     */
    private PorterDuffColorFilter colorFilter=new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    /**
     * -1 means no level is set; onDraw shows "DIY" for any value outside 0 to 100.
     */
    private int brightness=-1;
    /**
     * True for theme 1. It picks the label color rule in onDraw and which theme onSizeChanged
     * reloads.
     */
    private boolean defaultTheme=true;

    public StartWarBorderColorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTextPaint(context);
    }

    public StartWarBorderColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTextPaint(context);
    }

    /**
     * 计算图片按比例适应所提供宽高后的尺寸
     */
    private int[] fitSize(Bitmap src, int maxW, int maxH) {
        int srcW = src.getWidth();
        int srcH = src.getHeight();
        int targetW;
        int targetH;

        float scaleX = ((float) srcW) / maxW;
        float scaleY = ((float) srcH) / maxH;

        // A smaller ratio means height is the tighter limit, so height is filled and width follows
        // the aspect ratio. Example: a 200x100 image in a 300x300 view gives ratios 0.67 and 0.33,
        // so the else branch yields 300x150. Integer division truncates the derived side.
        if (scaleX <= scaleY) {
            targetW = maxH * srcW / srcH;
            targetH = maxH;
        } else {
            targetW = maxW;
            targetH = maxW * srcH / srcW;
        }

        return new int[] {targetW, targetH};
    }

    private void initTextPaint(Context context){
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.WHITE);
        Typeface typeface=Typeface.createFromAsset(getContext().getAssets(),"fonts/ncc1701a.ttf");
        textPaint.setTypeface(typeface);
    }

    private void loadBitmaps(int baseResId, int overlayResId) {
        Bitmap base=BitmapFactory.decodeResource(getResources(),baseResId);
        Bitmap overlay=BitmapFactory.decodeResource(getResources(),overlayResId);
        int baseW=base.getWidth(),baseH=base.getHeight();
        int[] fitSize=fitSize(base,getWidth(),getHeight());
        int targetW=fitSize[0];
        int targetH=fitSize[1];
        float scaleW=((float)targetW)/baseW;
        float scaleH=((float)targetH)/baseH;
        Matrix matrix=new Matrix();
        matrix.postScale(scaleW,scaleH);
        // The overlay is cut using the base image's width and height and is scaled by the base's
        // matrix, so it must be at least as large as the base; Bitmap.createBitmap throws if the
        // region exceeds the source.
        overlayBitmap=Bitmap.createBitmap(overlay,0,0,baseW,baseH,matrix,true);
        baseBitmap=Bitmap.createBitmap(base,0,0,baseW,baseH,matrix,true);
        // Label size follows the fitted width at 12.5%, e.g. 32px text for a 256px-wide image.
        textPaint.setTextSize(targetW*0.125f);
    }

    public void setTheme(int theme){
        int baseRes=0,overlayRes=0;
        // Theme 2 swaps the roles: the border image becomes the tinted base and the color image
        // sits untinted on top. Any other value returns with nothing changed.
        if (theme==1){
            defaultTheme=true;
            baseRes=colorResId;
            overlayRes=borderResId;
        } else if (theme==2){
            defaultTheme=false;
            baseRes=borderResId2;
            overlayRes=colorResId2;
        } else {
            return;
        }
        loadBitmaps(baseRes,overlayRes);
        invalidate();
    }

    public void setColorBrightness(int color, int brightness){
        // Levels outside 1 to 100, including 0, reset to -1 and white, which onDraw shows as
        // "DIY"; setNumber, by contrast, accepts 0.
        if(brightness>100 || brightness<=0){
            brightness=-1;
            color=Color.WHITE;
        }
        this.brightness=brightness;
        this.color=color;
        colorFilter=new PorterDuffColorFilter(this.color, PorterDuff.Mode.SRC_ATOP);
        invalidate();
    }

    public int getBrightness() {
        return brightness;
    }

    public int getCurrentColor(){
        return color;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (baseBitmap !=null){
            colorPaint.setColorFilter(colorFilter);
            canvas.drawBitmap(baseBitmap,offsetX,offsetY,colorPaint);
        }
        if (overlayBitmap!=null){
            canvas.drawBitmap(overlayBitmap,offsetX,offsetY,bitmapPaint);
        }
        String text;
        if(brightness<=100 && brightness>=0){
            text="" + brightness + "%";
        } else {
            text="DIY";
        }
        // Theme 1 keeps the label readable against the tinted base: black on white, white on any
        // other color. Theme 2 draws the label in the chosen color itself.
        if(defaultTheme){
            if(color==Color.WHITE) textPaint.setColor(Color.BLACK);
            else textPaint.setColor(Color.WHITE);
        } else {
            textPaint.setColor(color);
        }
        // drawText's y is the baseline and the paint centers text horizontally, so 1.05 times half
        // the height puts the baseline just below the middle.
        canvas.drawText(text,getWidth()/2, getHeight()/2*1.05f,textPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Every resize reloads the images of the current theme.
        setTheme(defaultTheme?1:2);
        // setTheme has just loaded baseBitmap for theme 1 or 2, so it is non-null here. These
        // offsets center both images, which share the base's scaled size.
        offsetX=(getWidth()-baseBitmap.getWidth())/2f;
        offsetY=(getHeight()-baseBitmap.getHeight())/2f;

    }

    /**
     * Changes the tint without touching the brightness, so the current label text stays.
     */
    public void setColor(int color){
        this.color=color;
        colorFilter=new PorterDuffColorFilter(this.color, PorterDuff.Mode.SRC_ATOP);
        invalidate();
    }

    /**
     * Values outside 0 to 100 are ignored, and the color is left as it is.
     */
    public void setNumber(int number){
        if(number <=100 && number>=0){
            this.brightness=number;
            invalidate();
        }
    }
    /**
     * Top-left drawing position of both images, set on each resize; until the first resize it
     * stays at 0.
     */
    private float offsetX=0f;
    private float offsetY=0f;
}
