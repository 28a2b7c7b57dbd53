/*
 * Image toggle switch: each click flips the checked state, shows the on or off image of the
 * current theme, and then passes the new state to the listener. Themes 1 and 2 each have their own
 * image pair; setChecked changes the state and image without notifying.
 */
package com.Welrerio.LEDBluetoothV2.StartWar.view;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import com.Welrerio.LEDBluetoothV2.R;

public class StartWarButton extends AppCompatImageView {
    private int onResId=R.drawable.tz_btn_on;
    private int offResId=R.drawable.tz_btn_off;
    private int onResId2=R.drawable.tz_btn_on_2;
    private int offResId2=R.drawable.tz_btn_off_2;
    private boolean useDefaultSet=true;
    public interface CheckListener {
        void onCheckChanged(boolean isChecked);
    }

    public StartWarButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        updateImage();
    }

    public StartWarButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        updateImage();
    }

    /**
     * Runs from the constructors while checked is still false, so the view starts with the theme-1
     * off image and a click handler.
     */
    private void updateImage(){
        setImageResource(checked?onResId:offResId);
        setOnClickListener((view ->{
            this.handleClick(view);
        }));
    }

    /**
     * The state is flipped before the listener is called, so the listener receives the new value.
     */
    private void handleClick(View view){
        setChecked(!checked);
        if (checkListener!=null)
            checkListener.onCheckChanged(checked);
    }

    /**
     * Unknown themes are ignored, and the current image set is kept.
     */
    public void setTheme(int theme){
        int set=0;
        if (theme==1){
            useDefaultSet=true;
            set=checked?onResId:offResId;
        } else if (theme==2){
            useDefaultSet=false;
            set=checked?onResId2:offResId2;
        } else {
            return;
        }
        setImageResource(set);
    }

    boolean checked=false;
    private CheckListener checkListener;

    public void setChecked(boolean checked){
        this.checked=checked;
        setImageResource(checked?(useDefaultSet?onResId:onResId2):(useDefaultSet?offResId:offResId2));
    }

    public void setOnCheckChangeListener(CheckListener listener){
        this.checkListener=listener;
    }
}
