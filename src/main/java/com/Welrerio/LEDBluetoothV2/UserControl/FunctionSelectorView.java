/*
 * Lets the user pick a lighting function from a scrolling wheel and set a speed. The function list
 * is loaded once from DefaultData, and its type depends on the version passed to the constructor.
 * Prev and next buttons step through the list with wrap-around, while a finished wheel scroll
 * shows whatever item ended up centred. Each selection path, and each release of the speed bar,
 * calls onFunctionSelected with the item index and the speed as a 0–1 fraction. Callers read the
 * result through getSelectedFunctionId and getSpeedValue.
 */
package com.Welrerio.LEDBluetoothV2.UserControl;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Data.DefaultData;
import com.Welrerio.LEDBluetoothV2.Model.CommandResult;
import com.Welrerio.LEDBluetoothV2.R;
import com.Welrerio.LEDBluetoothV2.View.Wheel.WheelAdapter;
import com.Welrerio.LEDBluetoothV2.View.Wheel.WheelScrollListener;
import com.Welrerio.LEDBluetoothV2.View.Wheel.WheelView;
import com.Welrerio.LEDBluetoothV2.adapter.WheelFmAdapter;

import java.util.ArrayList;

import smb.android.controls.BaseControl;

public class FunctionSelectorView extends BaseControl {
    WheelView wheel;
    ImageButton prevButton;
    ImageButton nextButton;
    TextView modelNameView;
    TextView speedValueView;
    SeekBar speedSeekBar;

    ArrayList<CommandResult> functions;

    public FunctionSelectorView(Context context, int version) {
        super(context);
        setContentView(R.layout.uc_mode_seletor_functions);
        initViews();
        // Runs after initViews, so the wheel already exists when its adapter is set.
        loadFunctions(version);
    }

    private void onFunctionSelected(int currentItem, float v) {

    }

    private int getSpeedProgress() {
        return speedSeekBar.getProgress();
    }

    private void initViews() {
        wheel = (WheelView) getRootView().findViewById(R.id.fragment_functions_pickWheelView1);
        prevButton = (ImageButton) getRootView().findViewById(R.id.fragment_functions_btnPrev);
        nextButton = (ImageButton) getRootView().findViewById(R.id.fragment_functions_btnNext);
        modelNameView = (TextView) getRootView().findViewById(R.id.fragment_functions_tvModelName);
        speedValueView = (TextView) getRootView().findViewById(R.id.fragment_functions_tvSpeedValue);
        speedSeekBar = (SeekBar) getRootView().findViewById(R.id.fragment_functions_seekBarSpeed);

        // speedChangeListener is a field initializer, which runs before the constructor body, so
        // it is already set when initViews runs.
        speedSeekBar.setOnSeekBarChangeListener(speedChangeListener);

        wheel.addScrollingListener(new WheelScrollListener() {
            @Override
            public void onScrollingFinished(WheelView view) {
                // Reads the item the wheel settled on, so the label follows a drag as well as
                // button presses.
                int i = wheel.getCurrentItem();
                FunctionSelectorView.this.showFunction(i);
                float v = getSpeedProgress() / 100f;
                onFunctionSelected(i, v);
            }

            @Override
            public void onScrollingStarted(WheelView view) {

            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int page = wheel.getCurrentItem();
                // At the first item, page becomes size and the decrement lands on the last item,
                // e.g. with 20 functions, 0 wraps to 19.
                if (page <= 0) {
                    page = functions.size();
                }
                page--;

                showFunction(page);

                float speed = getSpeedProgress() / 100f;
                onFunctionSelected(page, speed);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int page = wheel.getCurrentItem();
                // From the last item it wraps back to 0.
                if (page < functions.size() - 1) {
                    page++;
                } else {
                    page = 0;
                }
                showFunction(page);

                float speed = getSpeedProgress() / 100f;
                onFunctionSelected(page, speed);
            }
        });
    }

    private void loadFunctions(int version) {
        // Version 0xE3 gets the English mode list; any other value gets the localized one.
        if (version == 0xE3)
            functions = DefaultData.getEnglishModes(getContext());
        else
            functions = DefaultData.getLocalizedModes(getContext());

        // Seven rows of the wheel are visible at a time, drawn at text size 16 by the adapter.
        wheel.setVisibleItems(7);
        WheelAdapter adapter = new WheelFmAdapter(getContext(), functions);
        adapter.setTextSize(16);
        wheel.setViewAdapter(adapter);
    }

    private void showFunction(int page) {
        // The label shows the item's message; page must be a valid index into functions.
        String str = functions.get(page).message;
        modelNameView.setText(str);
        // true asks the wheel to animate to the item.
        wheel.setCurrentItem(page, true);
    }

    public byte getSelectedFunctionId() {
        // Uses the wheel's current item, and its code is narrowed to a byte.
        return (byte) functions.get(wheel.getCurrentItem()).code;
    }

    public byte getSpeedValue() {
        final int MAX_SEND_SPEED = 31;
        // Inverts the progress into a 31–1 range: progress 0 gives 31, 50 gives 31 - 15 = 16, and
        // 100 gives 31 - 30 = 1.
        return (byte) (MAX_SEND_SPEED - Math.round(getSpeedProgress() / 100f * (MAX_SEND_SPEED - 1)));
    }

    SeekBar.OnSeekBarChangeListener speedChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The label shows the raw progress, while selection callbacks receive it divided by
            // 100.
            speedValueView.setText(String.valueOf(getSpeedProgress()));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            float v = getSpeedProgress() / 100f;
            speedValueView.setText(String.valueOf(getSpeedProgress()));
            // Only the release reports the new speed; intermediate drag positions update the label
            // alone.
            onFunctionSelected(wheel.getCurrentItem(), v);
        }
    };


}
