/*
 * Chooses an effect from the Xmas effect list with a wheel and previous and next buttons that wrap
 * around, and sets a level with a seek bar. The level is sent with the selected effect's code as
 * the raw progress, not as a scaled fraction. For a fixed set of effect codes the seek bar row is
 * hidden, both after a scroll ends and in selectModel. onViewCreated reads the arguments, binds
 * the views, loads the list and shows the header's power controls. The host can call
 * updateFromDeviceState to push a reported effect and brightness back into the wheel and seek bar.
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
import com.Welrerio.LEDBluetoothV2.Model.GVXmasDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.View.Wheel.WheelAdapter;
import com.Welrerio.LEDBluetoothV2.View.Wheel.WheelScrollListener;
import com.Welrerio.LEDBluetoothV2.View.Wheel.WheelView;
import com.Welrerio.LEDBluetoothV2.adapter.WheelFmAdapter;
import com.Welrerio.LEDBluetoothV2.command.ConnectionManager;
import com.Welrerio.LEDBluetoothV2.command.DeviceProtocol;

import java.util.ArrayList;

public class XmasFunctionsFragment extends Fragment {
    String[] deviceIds;
    int deviceType;
    private View seekBarLayout;
    WheelView effectWheel;
    ImageButton prevButton;
    ImageButton nextButton;
    TextView modelNameText;
    TextView speedValueText;
    SeekBar speedSeekBar;
    /**
     * Starts empty, so the list is not null before loadModels replaces it.
     */
    ArrayList<CommandResult> models = new ArrayList<>();
    private int currentIndex = 0;

    /**
     * Every caller passes the seek bar progress as speed. It is sent with the code of the model at
     * index.
     */
    private void sendSpeed(int index, int speed) {
        CommandResult model = this.models.get(index);
        // The progress is passed unscaled, for example a progress of 128 is sent as 128.
        byte[] speedCommand = DeviceProtocol.buildLevelCommand(model.code, speed);
        ConnectionManager.getInstance().sendDataToAll(deviceIds, speedCommand);
    }

    /**
     * Searches by effect code and returns the first match. An unknown code returns 0, which
     * selects the first effect.
     */
    private int findModelIndex(int effectCode) {
        for (CommandResult model : models) {
            if (model.code == effectCode) {
                return models.indexOf(model);
            }
        }
        return 0; // not found
    }

    private int getSpeedProgress() {
        return this.speedSeekBar.getProgress();
    }

    private void bindViews(View view) {
        this.seekBarLayout = view.findViewById(R.id.fragment_functions_layout_seekBar);
        this.effectWheel = view.findViewById(R.id.fragment_functions_pickWheelView1);
        this.prevButton = view.findViewById(R.id.fragment_functions_btnPrev);
        this.nextButton = view.findViewById(R.id.fragment_functions_btnNext);
        this.modelNameText = view.findViewById(R.id.fragment_functions_tvModelName);
        this.speedValueText = view.findViewById(R.id.fragment_functions_tvSpeedValue);
        this.speedSeekBar = view.findViewById(R.id.fragment_functions_seekBarSpeed);
        this.speedSeekBar.setOnSeekBarChangeListener(this.speedChangeListener);
        // effectWheel
        this.effectWheel.addScrollingListener(new WheelScrollListener() {
            @Override
            public void onScrollingFinished(WheelView wheel) {
                int currentIndex = effectWheel.getCurrentItem();
                // The row visibility set here is set again by selectModel below, using the same
                // list of codes.
                int effectCode = models.get(effectWheel.getCurrentItem()).code;
                if (effectCode == 37
                        || effectCode == 39
                        || effectCode == 42
                        || effectCode == 43
                        || effectCode == 44
                        || effectCode == 46
                        || effectCode == 47
                        || effectCode == 52) {
                    // INVISIBLE hides the level row but keeps its space in the layout.
                    seekBarLayout.setVisibility(View.INVISIBLE);
                } else {
                    seekBarLayout.setVisibility(View.VISIBLE);
                }

                selectModel(currentIndex);
                // Sends the level for the newly selected effect right after the scroll ends.
                sendSpeed(currentIndex, getSpeedProgress());
            }

            @Override
            public void onScrollingStarted(WheelView wheel) {

            }
        });
        this.prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentIndex = effectWheel.getCurrentItem();
                // Wraps from the first item to the last, so index 0 becomes size - 1.
                if (currentIndex > 0) {
                    currentIndex--;
                } else {
                    currentIndex = models.size();
                    currentIndex--;
                }
                selectModel(currentIndex);
                sendSpeed(currentIndex, getSpeedProgress());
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
                sendSpeed(currentIndex, getSpeedProgress());
            }
        });
    }

    private void loadModels() {
        // The wheel adapter below is built from this same list, so wheel positions match list
        // indexes.
        this.models = DefaultData.getXmasModes(this.getActivity());
        this.effectWheel.setVisibleItems(7);
        WheelAdapter adapter = new WheelFmAdapter(this.getActivity(), this.models);
        adapter.setTextSize(16);
        this.effectWheel.setViewAdapter(adapter);
    }

    /**
     * Syncs the label and the wheel, then applies the rule for hiding the level row. Button
     * presses and state updates therefore hide or show the bar as well.
     */
    private void selectModel(int index) {
        CommandResult model = this.models.get(index);
        String modelName = model.message;
        this.modelNameText.setText(modelName);
        this.effectWheel.setCurrentItem(index, true);
        int effectCode = model.code;
        if (effectCode == 37
                || effectCode == 39
                || effectCode == 42
                || effectCode == 43
                || effectCode == 44
                || effectCode == 46
                || effectCode == 47
                || effectCode == 52) {
            seekBarLayout.setVisibility(View.INVISIBLE);
        } else {
            seekBarLayout.setVisibility(View.VISIBLE);
        }
    }

    SeekBar.OnSeekBarChangeListener speedChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Shows the progress as a percentage of 255. For example, 128 gives 12800 / 255 =
            // 50.2, which rounds to 50.
            speedValueText.setText(String.valueOf(Math.round(getSpeedProgress() * 100f / 255)));
            // Only a drag by the user sends live, and only for effect code 38. A setProgress call
            // from updateFromDeviceState reports fromUser as false, so it sends nothing.
            if (fromUser) {
                int currentIndex = effectWheel.getCurrentItem();
                CommandResult model = models.get(currentIndex);
                if (model.code == 38) {
                    sendSpeed(currentIndex, getSpeedProgress());
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Releasing the bar sends for every effect, so effect 38 also gets one final send
            // here.
            speedValueText.setText(String.valueOf(Math.round(getSpeedProgress() * 100f / 255)));
            int currentIndex = effectWheel.getCurrentItem();
            sendSpeed(currentIndex, getSpeedProgress());
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout. Reading the arguments and binding the views happen in
        // onViewCreated.
        View view = LayoutInflater.from(this.getActivity()).inflate(R.layout.fragment_functions_xmas, null);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Two reported effect values go straight to wheel position 1. Any other value is looked up by
     * code, and an unknown code falls back to position 0. The reported brightness goes directly
     * into the seek bar progress, which can update the label but sends nothing.
     */
    public void updateFromDeviceState(GVXmasDeviceStateInfo deviceState) {
        // Both views stay null until onViewCreated binds them, so a call made before then changes
        // nothing.
        if (this.effectWheel != null) {
            int index;
            if (deviceState.getEffect() == 0x41 || deviceState.getEffect() == 0x62) {
                index = 1;
            } else {
                index = findModelIndex(deviceState.getEffect());
            }
            selectModel(index);
        }

        if (this.speedSeekBar != null) {
            this.speedSeekBar.setProgress(deviceState.getBrightness());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host activity must be an LEDControlTabFragmentActivityBase for the header call after
        // the list is loaded.
        if (this.getArguments() != null) {
            ArrayList<String> devices = this.getArguments().getStringArrayList("DeviceUniIDs");
            deviceIds = new String[devices.size()];
            deviceIds = devices.toArray(deviceIds);
            deviceType = this.getArguments().getInt("DeviceType");
        }
        this.bindViews(view);
        this.loadModels();
        ((LEDControlTabFragmentActivityBase) this.getActivity()).getHeaderView().setPowerLayoutVisibility(true);
    }
}
