/*
 * Header bar that inflates its own layout and forwards button clicks to a single
 * LEDHeadViewListener. The title, the visibility of the more button, the clock button, the power
 * group, and which of the two power buttons shows are all set from outside through setters. The
 * power pair is meant to show one button at a time: the button shown by setShowPower(true) reports
 * onPowerChanged(false), and the other reports true. The view lookups in initViews must have run
 * before any setter is used.
 */
package com.Welrerio.LEDBluetoothV2.UserControl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.R;

@SuppressLint("Instantiatable")
public class LEDHeadView extends RelativeLayout {
    TextView titleView;
    ImageButton menuButton;
    ImageButton clockButton;

    ImageButton powerOnButton;
    ImageButton powerOffButton;
    ProgressBar powerProgress;

    ImageButton moreButton;

    //是否正在加载
    boolean loading = false;

    private View powerLayout;

    public LEDHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflated with attachToRoot true, so the layout's views become children of this
        // RelativeLayout and findViewById can reach them.
        LayoutInflater.from(getContext()).inflate(R.layout.view_led_head, this, true);
        // In the layout editor the layout is inflated, but no views are looked up and no click
        // handlers are attached.
        if (!isInEditMode()) {
            initViews();
        }
    }

    //初始化视图
    public void initViews() {
        moreButton = (ImageButton) findViewById(R.id.view_led_head_btnMore);
        menuButton = (ImageButton) findViewById(R.id.view_led_head_btnMenu);
        clockButton = (ImageButton) findViewById(R.id.view_led_head_btnClock);
        titleView = (TextView) findViewById(R.id.view_led_head_tvTitle);

        powerOnButton = (ImageButton) findViewById(R.id.view_led_head_btnPowerOn);
        powerOffButton = (ImageButton) findViewById(R.id.view_led_head_btnPowerOff);
        powerProgress = (ProgressBar) findViewById(R.id.view_led_head_progBarPowering);
        // The progress bar starts hidden.
        powerProgress.setVisibility(GONE);

        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls the listener directly, so a listener is expected to be set before the menu
                // button can be clicked; the clock handler below works the same way.
                listener.onMenuClicked();
            }
        });

        clockButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClockClicked();
            }
        });

        powerLayout = findViewById(R.id.view_led_head_layoutPower);
        powerOnButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports false; this is the button that setShowPower(true) makes visible.
                if (listener != null)
                    listener.onPowerChanged(false);
            }
        });
        powerOffButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports true; this button is visible when setShowPower(false) is called.
                if (listener != null)
                    listener.onPowerChanged(true);
            }
        });
        moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing when no listener is set.
                if (listener != null) listener.onMoreClicked();
            }
        });
    }

    //隐藏时钟按钮
    public void hideTimerButton() {
        // GONE also removes the button from layout, so the neighbouring views can take its space.
        clockButton.setVisibility(View.GONE);
    }

    public void setShowMore(boolean visible) {
        moreButton.setVisibility(visible ? VISIBLE : GONE);
    }

    //判断是否正在加载数据
    public boolean getIsLoading() {
        return loading;
    }

    public View getMoreView() {
        return moreButton;
    }

    public LEDHeadViewListener getOnLEDHeadViewListener() {
        return listener;
    }

    LEDHeadViewListener listener;

    public interface LEDHeadViewListener {
        void onMoreClicked();

        void onPowerChanged(boolean off);

        void onMenuClicked();

        void onClockClicked();
    }

    public void setOnLEDHeadViewListener(LEDHeadViewListener listener) {
        // Replaces any earlier listener; there is only one at a time.
        this.listener = listener;
    }

    public void setPowerLayoutVisibility(boolean visible) {
        // Shows or hides the whole power group, independently of which power button setShowPower
        // selected.
        powerLayout.setVisibility(visible ? VISIBLE : GONE);
    }

    //显示开按钮或关按钮
    public void setShowPower(boolean showPower) {
        // Exactly one of the two power buttons is visible after each call.
        if (showPower) {
            powerOnButton.setVisibility(View.VISIBLE);
            powerOffButton.setVisibility(View.GONE);
        } else {
            powerOnButton.setVisibility(View.GONE);
            powerOffButton.setVisibility(View.VISIBLE);
        }
    }

    //标题
    public void setTitle(String title) {
        titleView.setText(title);
    }
}
