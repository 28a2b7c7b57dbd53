/*
 * Edits a color in a full-screen popup with one seek bar each for red, green and blue. The
 * constructor splits the starting color into channels and sets each bar. Bar changes keep the
 * number labels in step. Only changes the user makes by dragging reach onColorChanged as live
 * updates. Confirm reads the three bars and passes them to onColorConfirmed before closing. Cancel
 * closes the popup without any callback. Both buttons do nothing until show has created the popup.
 */
package com.Welrerio.LEDBluetoothV2.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.R;

import smb.android.controls.BaseControl;

public abstract class EditColorPopup extends BaseControl{

    Button cancelButton;
    Button confirmButton;

    private TextView rLabel;
    private TextView gLabel;
    private TextView bLabel;
    private SeekBar rSeekBar;
    private SeekBar gSeekBar;
    private SeekBar bSeekBar;

    PopupWindow popup;

    public EditColorPopup(Context context, int color) {
        super(context);
        setContentView(R.layout.uc_pop_edit_color);

        initViews();

        // Alpha is dropped, and each channel comes out as 0–255; for example, 0xFF336699 gives
        // r=51, g=102, b=153.
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        // Setting progress here is not a user change, so the listener refreshes labels but does
        // not call onColorChanged.
        rSeekBar.setProgress(r);
        gSeekBar.setProgress(g);
        bSeekBar.setProgress(b);

    }

    private void initViews() {
        cancelButton = (Button)getRootView().findViewById(R.id.uc_pop_edit_color_btnCancel);
        confirmButton = (Button)getRootView().findViewById(R.id.uc_pop_edit_color_btnConfirm);
        rLabel = (TextView)getRootView().findViewById(R.id.uc_pop_edit_color_tvR);
        gLabel = (TextView)getRootView().findViewById(R.id.uc_pop_edit_color_tvG);
        bLabel = (TextView)getRootView().findViewById(R.id.uc_pop_edit_color_tvB);
        rSeekBar = (SeekBar)getRootView().findViewById(R.id.uc_pop_edit_color_seekBarR);
        gSeekBar =  (SeekBar)getRootView().findViewById(R.id.uc_pop_edit_color_seekBarG);
        bSeekBar =  (SeekBar)getRootView().findViewById(R.id.uc_pop_edit_color_seekBarB);

        // One listener serves all three bars and tells them apart by view id.
        rSeekBar.setOnSeekBarChangeListener(colorListener);
        gSeekBar.setOnSeekBarChangeListener(colorListener);
        bSeekBar.setOnSeekBarChangeListener(colorListener);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (popup != null){
                    popup.dismiss();
                }
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirmed color comes from the bars themselves at click time, not from the
                // listener's cached values.
                onColorConfirmed(rSeekBar.getProgress(),gSeekBar.getProgress(),bSeekBar.getProgress());
                if (popup != null){
                    popup.dismiss();
                }
            }
        });
    }

    /**
     * r, g and b hold the last full combination, rebuilt on every change from the moved bar plus
     * the current progress of the other two.
     */
    SeekBar.OnSeekBarChangeListener colorListener = new SeekBar.OnSeekBarChangeListener() {
        int r = 0;
        int g = 0;
        int b = 0;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            switch (seekBar.getId())
            {
                case R.id.uc_pop_edit_color_seekBarB:
                {
                    bLabel.setText(String.valueOf(progress));
                    // The other two channels are read from their bars, so each callback carries a
                    // complete color, not just the moved channel.
                    r = rSeekBar.getProgress();
                    g = gSeekBar.getProgress();
                    b = progress;
                    break;
                }
                case R.id.uc_pop_edit_color_seekBarG:
                {
                    gLabel.setText(String.valueOf(progress));
                    r = rSeekBar.getProgress();
                    g = progress;
                    b = bSeekBar.getProgress();
                    break;
                }
                case R.id.uc_pop_edit_color_seekBarR:
                {
                    rLabel.setText(String.valueOf(progress));
                    r = progress;
                    g = gSeekBar.getProgress();
                    b = bSeekBar.getProgress();
                    break;
                }
            }
            // Programmatic changes, such as the constructor's setProgress calls, update labels
            // only and are not reported.
            if (fromUser){
                onColorChanged(r,g,b);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {

        }
    };

    public abstract void onColorConfirmed(int r,int g,int b);
    public abstract void onColorChanged(int r,int g,int b);

    public void show(View anchor, int gravity, int x, int y)
    {
        popup = new PopupWindow(getRootView(), WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.argb(200, 100, 100, 100)));
        // Touches outside the content do not close the popup, so closing goes through the cancel
        // or confirm button.
        popup.setOutsideTouchable(false);
        popup.setFocusable(true);
        popup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popup.showAtLocation(anchor, gravity, x, y);
    }


}
