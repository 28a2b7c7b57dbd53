/*
 * Vertical brightness slider whose level runs from 0 at the bottom to 100 at the top.
 * onSizeChanged fits the bar image to the view and sizes a round cursor from the bar width. It
 * also computes the cursor's track from minY to maxY and the pixels per step. setProgress and
 * onTouch both map between level and cursorY with those values, so positions are meaningful only
 * after the first resize. Touches move the cursor and report each new level to the listener, while
 * setProgress moves it silently.
 */
package com.Welrerio.LEDBluetoothV2.StartWar.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.Welrerio.LEDBluetoothV2.R;

public class StartWarBrightnessBar extends View implements View.OnTouchListener {
    // 滑块半径，取色条宽度的25%
    private int cursorRadius=0;
    private Paint paint=new Paint();
    private Bitmap barBitmap=null;
    private Bitmap cursorBitmap=null;
    /**
     * On-screen Y range of the cursor center; maxY is the bottom and maps to level 0.
     */
    private float minY,maxY;
    private float barX,barY,cursorY;
    private float maxProgress=100;
    private float pixelsPerStep;
    private int progress=100;
    /**
     * Y of the last handled touch event; a following event at the same Y is skipped.
     */
    private float lastY=-1;
    private int barResId= R.drawable.tz_brightness_bar;
    private int cursorResId= R.drawable.tz_color_cursor;
    private int barResId2= R.drawable.tz_brightness_bar_2;
    private int cursorResId2= R.drawable.tz_color_cursor_2;
    private int theme=1;
    private boolean touching=false;
    private ProgressListener progressListener;

    public interface ProgressListener {
        void onProgressChanged(int progress);
    }

    public StartWarBrightnessBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnTouchListener(this);
    }

    public StartWarBrightnessBar(Context context, AttributeSet attrs) {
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

        // The tighter side fills the view. Example: a 40x400 bar in a 100x300 view gives 0.4
        // against 1.33, so the bar becomes 30x300.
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
        // Integer arithmetic: a 30px bar gives radius 7, and the cursor image is stretched to a
        // 14x14 square whatever its own aspect ratio.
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
        // Stored only for valid themes, so onSizeChanged can rebuild the same images after a
        // resize.
        this.theme=theme;
        loadBitmaps(baseRes,overlayRes);
        invalidate();
    }

    public int getCurrentProgress(){
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (barBitmap!=null){
            int barW=barBitmap.getWidth();
            canvas.drawBitmap(barBitmap,barX,barY,paint);
            if(cursorBitmap!=null){
                // The cursor's right edge lines up with the bar's right edge and is then pushed
                // right by 15/400 of the bar width, in integer math: 1px for a 30px bar.
                canvas.drawBitmap(cursorBitmap,barX+barW-2*cursorRadius+(barW*15/400),cursorY,paint);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // 图片大小必须在onSizeChanged之后计算才有效
        setTheme(theme);

        // The track is the bar height minus a radius at each end and a 5/300 bottom margin, split
        // into 100 steps. Example: a 300px bar with radius 7 gives (300-7-5-7)/100 = 2.81px.
        pixelsPerStep=(barBitmap.getHeight()*1f-cursorRadius-5f*barBitmap.getHeight()/300f-cursorRadius)/maxProgress;
        // 绘制色条的位置
        barX=(getWidth()-barBitmap.getWidth())/2f;
        barY=(getHeight()-barBitmap.getHeight())/2f;
        // 最小最大值都在色条的内部
        float offsetY=(getHeight()-barBitmap.getHeight())/2f;
        minY=cursorRadius + offsetY;
        // With that 300px bar filling a 300px-high view, minY is 7 and maxY is 288. Their 281px
        // gap equals 100 steps, so level 100 lands exactly on minY.
        maxY=getHeight() - offsetY - cursorRadius - 5f*barBitmap.getHeight()/300;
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
        // Returning here also skips the listener, so a repeated Y never reports the same level
        // twice.
        if (centerY==lastY)
            return true;

        lastY=centerY;

        // Screen Y grows downward, so touches below the track read 0 and touches above it read
        // 100. Inside the track, the distance up from maxY is divided by the step and truncated: Y
        // 150 gives (288-150)/2.81 = 49.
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
        // cursorY is the top of the cursor image, so subtracting the radius centers the cursor on
        // the finger.
        cursorY=centerY - cursorRadius;
        invalidate();

        if (progressListener!=null)
            progressListener.onProgressChanged(progress);
        // Consuming every event keeps the following move and up events coming to this view.
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public void setOnProgressChangeListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    /**
     * Out-of-range levels are ignored, and the listener is not called, so code that sets the level
     * does not get its own change back. With the values above, level 100 gives 288-281-7 = 0: the
     * top sits at 0 and the center at minY.
     */
    public void setProgress(int p) {
        if (p > maxProgress || p < 0)
            return;
        progress = p;
        cursorY = maxY - (progress * pixelsPerStep) - cursorRadius;
        invalidate();
    }

}
