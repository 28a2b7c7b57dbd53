/*
 * Vertical hue slider whose level runs from 0 at the bottom to 359 at the top and becomes a color
 * with full saturation and full brightness. onSizeChanged fits the bar image, sizes the cursor
 * from the bar width, and computes the track bounds and the pixels per step. onTouch, setProgress
 * and setColor all depend on those values, so positions are meaningful only after the first
 * resize. Touches report the new color to the listener, while setColor and setProgress move the
 * cursor silently.
 */
package com.Welrerio.LEDBluetoothV2.StartWar.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.Welrerio.LEDBluetoothV2.R;

public class StartWarColorBar extends View implements View.OnTouchListener {
    // 滑块半径，取色条宽度的25%
    private float cursorRadius=0;
    private Paint paint=new Paint();
    private Bitmap barBitmap=null;
    private Bitmap cursorBitmap=null;
    private float minY,maxY;
    private float barX,barY,cursorY;
    /**
     * Highest hue level; hues run from 0 to 359, so each whole degree is one step.
     */
    private float maxProgress=359;
    private float pixelsPerStep;
    private int progress=359;
    /**
     * Y of the last handled touch event; a following event at the same Y is skipped.
     */
    private float lastY=-1;
    private int barResId=R.drawable.tz_color_bar;
    private int cursorResId=R.drawable.tz_color_cursor;
    private int barResId2=R.drawable.tz_color_bar_2;
    private int cursorResId2=R.drawable.tz_color_cursor_2;
    private int theme=1;
    private boolean touching=false;
    private ColorListener colorListener;

    public interface ColorListener {
        void onColorChanged(int color);
    }

    public StartWarColorBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnTouchListener(this);
    }

    public StartWarColorBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
    }

    /**
     * 计算图片按比例适应所提供宽高后的尺寸
     */
    private float[] fitSize(Bitmap src, int maxW, int maxH) {
        float srcW = src.getWidth();
        float srcH = src.getHeight();
        float targetW;
        float targetH;

        // Example: a 30x300 bar in a 100x300 view gives ratios 0.3 and 1.0, so height fills the
        // view and the bar stays 30x300.
        if (srcW / maxW <= srcH/ maxH) {
            targetW = maxH * srcW / srcH;
            targetH = maxH;
        } else {
            targetW = maxW;
            targetH = maxW * srcH / srcW;
        }

        return new float[] {targetW, targetH};
    }

    private void loadBitmaps(int baseResId, int overlayResId) {
        Bitmap srcBar = BitmapFactory.decodeResource(getResources(),baseResId);
        Bitmap srcCursor = BitmapFactory.decodeResource(getResources(),overlayResId);

        int srcBarW=srcBar.getWidth(),srcBarH=srcBar.getHeight();
        float[] fitSize=fitSize(srcBar,getWidth(),getHeight());
        float targetW=fitSize[0];
        float targetH=fitSize[1];
        Matrix matrix=new Matrix();
        matrix.postScale(targetW/srcBarW ,targetH/srcBarH);
        barBitmap=Bitmap.createBitmap(srcBar,0,0,srcBarW,srcBarH,matrix,true);
        // getWidth() is an int, so the 25% is truncated before it becomes a float: a 30px bar
        // gives radius 7 and a 14x14 cursor.
        cursorRadius=barBitmap.getWidth()*25/100;

        int srcCursorW=srcCursor.getWidth();
        int srcCursorH=srcCursor.getHeight();
        matrix=new Matrix();
        matrix.postScale(2f*cursorRadius/srcCursorW ,2f*cursorRadius/srcCursorH);
        cursorBitmap=Bitmap.createBitmap(srcCursor,0,0,srcCursorW,srcCursorH,matrix,true);
    }

    public void setTheme(int theme){
        int baseRes=0,overlayRes=0;
        if (theme==1){
            baseRes=barResId;
            overlayRes=cursorResId;
        } else if (theme==2){
            baseRes=barResId2;
            overlayRes=cursorResId2;
        } else {
            return;
        }
        this.theme=theme;
        loadBitmaps(baseRes,overlayRes);
        invalidate();
    }

    public int getCurrentColor(){
        // The level is used as the hue, with saturation and value at 1: level 0 is pure red and
        // level 120 pure green.
        float hsv[]={progress, 1, 1};
        return Color.HSVToColor(hsv);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (barBitmap!=null){
            int barW=barBitmap.getWidth();
            canvas.drawBitmap(barBitmap,barX,barY,paint);
            if(cursorBitmap!=null){
                // The cursor starts 5% of the bar width to the left of the bar, so it overlaps the
                // bar's left edge.
                canvas.drawBitmap(cursorBitmap,barX-(barW * 0.05f),cursorY,paint);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // 图片大小必须在onSizeChanged之后计算才有效
        setTheme(theme);
        pixelsPerStep=(barBitmap.getHeight()*1f-cursorRadius-5f*barBitmap.getHeight()/300f-cursorRadius)/maxProgress;
        // 绘制色条的位置
        barX=(getWidth()-barBitmap.getWidth())/2f;
        barY=(getHeight()-barBitmap.getHeight())/2f;
        // 最小最大值都在色条的内部
        float offsetY=(getHeight()-barBitmap.getHeight())/2f;
        // Each end keeps a radius plus 2/300 of the bar height. Example: a 300px bar with radius 7
        // in a 300px-high view gives margins of 9, so minY is 9 and maxY is 291.
        float cursorOffsetUp=cursorRadius + 2f*barBitmap.getHeight()/300f;
        float cursorOffsetDown=cursorRadius + 2f*barBitmap.getHeight()/300f;
        minY=cursorOffsetUp + offsetY;
        maxY=getHeight() - cursorOffsetDown - offsetY;
        // The travel from minY to maxY equals the bar height minus both margins, so dividing by
        // 359 makes level 359 land exactly on minY: 282/359 is about 0.786px per step.
        pixelsPerStep=(barBitmap.getHeight() - cursorOffsetUp - cursorOffsetDown)/maxProgress;
        // 根据当前进度设置色条滑块的位置
        setProgress(progress);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        int touchAction=motionEvent.getAction();
        switch (touchAction) {
            case MotionEvent.ACTION_DOWN:
                touching=true;
                break;
            case MotionEvent.ACTION_UP:
                touching=false;
                break;
            case MotionEvent.ACTION_CANCEL:
                touching=false;
                break;
            case MotionEvent.ACTION_MOVE:
                touching=true;
                break;
        }

        float centerY=motionEvent.getY();
        // Returning here also skips the listener, so a repeated Y never reports the same color
        // twice.
        if (centerY==lastY)
            return true;
        lastY=centerY;
        // Screen Y grows downward, so touches below the track read 0 and touches above it read
        // 359. Inside the track, the distance up from maxY is divided by the step and truncated: Y
        // 150 gives 141/0.786 = 179.
        if (centerY>maxY){
            progress=0;
            centerY=maxY;
        } else if (centerY<minY){
            progress=(int)maxProgress;
            centerY=minY;
        } else {
            progress=(int)((maxY-centerY)/pixelsPerStep);
            if (progress>maxProgress)
                progress=(int)maxProgress;
            if (progress<0)
                progress=0;
        }
        Log.e("colorBar","progress = "+progress);
        // cursorY is the top of the cursor image, so subtracting the radius centers the cursor on
        // the finger.
        cursorY=centerY - cursorRadius;
        invalidate();
        if (colorListener!=null){
            // Same conversion as getCurrentColor, so the listener and the getter agree on the
            // color for a level.
            float[] hsv={0, 1, 1};
            hsv[0]=progress;
            colorListener.onColorChanged(Color.HSVToColor(hsv));
        }

        // Consuming every event keeps the following move events coming to this view.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * 根据颜色设置色条滑块的位置
     * @param color 颜色值，取其色相作为进度
     */
    public void setColor(int color) {
        float[] hsv = new float[3];
        // Only the hue is kept, truncated to a whole degree (200.7 becomes 200); saturation and
        // value are dropped, and the listener is not called.
        Color.colorToHSV(color, hsv);
        int h = (int) hsv[0];
        setProgress(h);
    }

    public void setOnColorChangeListener(ColorListener listener) {
        this.colorListener = listener;
    }

    /**
     * Out-of-range levels are ignored. With the values above, level 0 puts the cursor top at 291-7
     * = 284, so its center sits on maxY.
     */
    public void setProgress(int p) {
        if (p > maxProgress || p < 0)
            return;
        progress = p;
        cursorY = maxY - (progress * pixelsPerStep) - cursorRadius;
        invalidate();
    }

}
