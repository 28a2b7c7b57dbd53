/*
 * Chooses a built-in lighting effect with a scrolling wheel, previous and next buttons that wrap
 * around, and a speed seek bar. The chosen effect and speed are sent to every device id from the
 * arguments. The effect list is picked by device type when the view is created and is shown
 * through a wheel adapter. A scroll or button press goes through selectModel to sync the wheel and
 * label, then to sendEffect. Releasing the seek bar resends the current wheel item with the new
 * speed. In both cases the speed is the seek bar progress divided by 100.
 */
package com.Welrerio.LEDBluetoothV2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Data.DefaultData;
import com.Welrerio.LEDBluetoothV2.Model.CommandResult;
import com.Welrerio.LEDBluetoothV2.View.Wheel.WheelAdapter;
import com.Welrerio.LEDBluetoothV2.View.Wheel.WheelScrollListener;
import com.Welrerio.LEDBluetoothV2.View.Wheel.WheelView;
import com.Welrerio.LEDBluetoothV2.adapter.WheelFmAdapter;
import com.Welrerio.LEDBluetoothV2.command.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.command.DeviceProtocol;

import java.util.ArrayList;

public class FunctionsFragment extends Fragment {
    String[] deviceIds;
    int deviceType;
    WheelView effectWheel;
    ImageButton prevButton;
    ImageButton nextButton;
    TextView modelNameText;
    TextView speedValueText;
    SeekBar speedSeekBar;
    /**
     * Wheel positions index straight into this list, and sendEffect and selectModel both look
     * models up by that index.
     */
    ArrayList<CommandResult> models;

    /**
     * index is a position in models; the model's own code is what gets sent. speed 0..1 is scaled
     * to 0..30, e.g. 0.5 -> 15.
     */
    private void sendEffect(int index, float speed) {
        CommandResult model = models.get(index);
        // Rounds to the nearest step, so a speed of 0.55 gives 16.5, which rounds to 17.
        byte[] commands = DeviceProtocol.buildInverseLevelCommand(model.code, Math.round(speed * 30));
        ConnectionManager.getInstance().sendDataToAll(deviceIds, commands);
    }

    private int getSpeedProgress() {
        return this.speedSeekBar.getProgress();
    }

    private void bindViews(View view) {
        this.effectWheel = view.findViewById(R.id.fragment_functions_pickWheelView1);
        this.prevButton = view.findViewById(R.id.fragment_functions_btnPrev);
        this.nextButton = view.findViewById(R.id.fragment_functions_btnNext);
        this.modelNameText = view.findViewById(R.id.fragment_functions_tvModelName);
        this.speedValueText = view.findViewById(R.id.fragment_functions_tvSpeedValue);
        this.speedSeekBar = view.findViewById(R.id.fragment_functions_seekBarSpeed);
        // speedChangeListener is a field initializer, so it already exists when the views are
        // bound here.
        this.speedSeekBar.setOnSeekBarChangeListener(this.speedChangeListener);
        // effectWheel
        this.effectWheel.addScrollingListener(new WheelScrollListener() {
            @Override
            public void onScrollingFinished(WheelView wheel) {
                // Sends only when scrolling stops, not for each item the wheel passes.
                int currentIndex = effectWheel.getCurrentItem();
                selectModel(currentIndex);
                float speed = getSpeedProgress() / 100.0f;
                sendEffect(currentIndex, speed);
            }

            @Override
            public void onScrollingStarted(WheelView wheel) {
            }
        });
        this.prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentIndex = effectWheel.getCurrentItem();
                // Wraps from the first item to the last: with 10 models, index 0 becomes 10 - 1 =
                // 9.
                if (currentIndex > 0) {
                    currentIndex--;
                } else {
                    currentIndex = models.size();
                    currentIndex--;
                }
                selectModel(currentIndex);
                float speed = getSpeedProgress() / 100.0f;
                sendEffect(currentIndex, speed);
            }
        });
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentIndex = effectWheel.getCurrentItem();
                // Wraps from the last item back to index 0.
                if (currentIndex < models.size() - 1) {
                    currentIndex++;
                } else {
                    currentIndex = 0;
                }
                selectModel(currentIndex);
                float speed = getSpeedProgress() / 100.0f;
                sendEffect(currentIndex, speed);
            }
        });
    }

    private void loadModels() {
        // The device type decides which effect list is loaded. Any type not listed gets the
        // localized list.
        if (this.deviceType == 35) {
            this.models = DefaultData.getLegacyModes(this.getActivity());
        } else if (deviceType == 227) {
            this.models = DefaultData.getEnglishModes(this.getActivity());
        } else if (deviceType == 247) {
            this.models = DefaultData.getFlashModes(this.getActivity());
        } else {
            this.models = DefaultData.getLocalizedModes(this.getActivity());
        }
        this.effectWheel.setVisibleItems(7);
        WheelAdapter adapter = new WheelFmAdapter(this.getActivity(), this.models);
        adapter.setTextSize(16);
        // The adapter is built from the same list that wheel indexes are resolved against.
        effectWheel.setViewAdapter(adapter);
    }

    /**
     * Updates the name label and moves the wheel with animation. It sends nothing itself.
     */
    private void selectModel(int index) {

        CommandResult model = this.models.get(index);
        String modelName = model.message;
        this.modelNameText.setText(modelName);
        this.effectWheel.setCurrentItem(index, true);
    }

    /**
     * While dragging, only the label follows the progress. The effect is sent once, when the
     * finger lifts.
     */
    SeekBar.OnSeekBarChangeListener speedChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            speedValueText.setText(String.valueOf(getSpeedProgress()));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int speed = getSpeedProgress();
            // For example, progress 40 becomes 0.4 here and then 12 in sendEffect.
            final float speedLevel = speed / 100f;
            speedValueText.setText(String.valueOf(getSpeedProgress()));

            int currentIndex = effectWheel.getCurrentItem();

            sendEffect(currentIndex, speedLevel);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(this.getActivity()).inflate(R.layout.fragment_functions, null);
        // The arguments are read before loadModels, so deviceType is set when the effect list is
        // chosen.
        if (this.getArguments() != null) {
            ArrayList<String> devices = this.getArguments().getStringArrayList("DeviceUniIDs");
            deviceIds = new String[devices.size()];
            deviceIds = devices.toArray(deviceIds);
            deviceType = this.getArguments().getInt("DeviceType");
        }
        this.bindViews(view);
        this.loadModels();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}
