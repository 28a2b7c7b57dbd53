/*
 * Shows a wheel of device modes and sends the chosen mode, with the slider value, to every device
 * whose ID came in the fragment arguments. onViewCreated reads the arguments, wires the slider,
 * wheel and arrow buttons in initViews, then fills the mode list in initWheel. Every handler looks
 * up functions by the wheel's current index, so the list must be loaded before any user input. The
 * selection paths (wheel scroll end, previous, next, slider release) end in sendFunctionValue,
 * which builds a level command from the mode's code and the slider progress. updateState works the
 * other way, moving the wheel and slider to a reported device state.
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

public class FunctionsFragment2 extends Fragment {
    private View seekBarLayout;
    WheelView functionWheel;
    ImageButton prevButton;
    ImageButton nextButton;
    TextView modelNameView;
    TextView speedValueView;
    SeekBar speedSeekBar;
    /**
     * Stays null when the fragment has no arguments, and sendFunctionValue passes it on as it is.
     */
    String[] deviceIds;
    int deviceType;
    /**
     * Replaced in initWheel; the same list feeds the wheel adapter, so a wheel position is also an
     * index into this list.
     */
    ArrayList<CommandResult> functions = new ArrayList();
    private int selectedIndex = 0;

    SeekBar.OnSeekBarChangeListener speedListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The label scales progress by 100/255: progress 128 gives 128 * 100 / 255 = 50.2,
            // shown as 50.
            FunctionsFragment2.this.speedValueView.setText(String.valueOf(Math.round(((float) FunctionsFragment2.this.getSpeedProgress()) * 100.0f / 255.0f)));
            // Calls to setProgress from updateState are not fromUser, so they update the text but
            // send nothing.
            if (fromUser) {
                int currentIndex = FunctionsFragment2.this.functionWheel.getCurrentItem();
                // functions is empty until initWheel runs, so this lookup depends on onViewCreated
                // having finished.
                int code = FunctionsFragment2.this.functions.get(currentIndex).code;
                // only these modes follow the slider while it is being dragged
                if (code == 38 || code == 39) {
                    FunctionsFragment2.this.sendFunctionValue(currentIndex, FunctionsFragment2.this.getSpeedProgress());
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            FunctionsFragment2.this.speedValueView.setText(String.valueOf(Math.round(((float) FunctionsFragment2.this.getSpeedProgress()) * 100.0f / 255.0f)));
            // Unlike onProgressChanged, releasing the slider sends for every mode, so the final
            // value always goes out once the drag ends.
            int currentIndex = FunctionsFragment2.this.functionWheel.getCurrentItem();
            FunctionsFragment2.this.sendFunctionValue(currentIndex, FunctionsFragment2.this.getSpeedProgress());
        }
    };

    /**
     * Builds one level command from the code of the mode at index and the given level, and sends
     * it to all deviceIds through the shared ConnectionManager; index must be a valid position in
     * functions.
     */
    private void sendFunctionValue(int index, int level) {
        ConnectionManager.getInstance().sendDataToAll(deviceIds, DeviceProtocol.buildLevelCommand(functions.get(index).code, level));
    }

    private int getSpeedProgress() {
        return speedSeekBar.getProgress();
    }

    private void initViews(View view) {
        this.seekBarLayout = view.findViewById(R.id.fragment_functions_layout_seekBar);
        this.functionWheel = (WheelView) view.findViewById(R.id.fragment_functions_pickWheelView1);
        this.prevButton = (ImageButton) view.findViewById(R.id.fragment_functions_btnPrev);
        this.nextButton = (ImageButton) view.findViewById(R.id.fragment_functions_btnNext);
        this.modelNameView = (TextView) view.findViewById(R.id.fragment_functions_tvModelName);
        this.speedValueView = (TextView) view.findViewById(R.id.fragment_functions_tvSpeedValue);
        this.speedSeekBar = (SeekBar) view.findViewById(R.id.fragment_functions_seekBarSpeed);
        this.speedSeekBar.setOnSeekBarChangeListener(this.speedListener);
        this.functionWheel.addScrollingListener(new WheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheelView) {
            }

            @Override
            public void onScrollingFinished(WheelView wheelView) {
                int index = FunctionsFragment2.this.functionWheel.getCurrentItem();
                int code = FunctionsFragment2.this.functions.get(FunctionsFragment2.this.functionWheel.getCurrentItem()).code;
                // modes without an adjustable value hide the slider
                if (code == 37 || code == 40 || code == 43 || code == 44 || code == 45 || code == 46 || code == 47 || code == 51) {
                    // INVISIBLE hides the slider but keeps its space.
                    FunctionsFragment2.this.seekBarLayout.setVisibility(View.INVISIBLE);
                } else {
                    FunctionsFragment2.this.seekBarLayout.setVisibility(View.VISIBLE);
                }
                // showFunction updates the name label and sets the wheel to the index it already
                // shows, then the mode is sent with the current slider value.
                FunctionsFragment2.this.showFunction(index);
                FunctionsFragment2.this.sendFunctionValue(index, FunctionsFragment2.this.getSpeedProgress());
            }
        });
        this.prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int currentIndex = FunctionsFragment2.this.functionWheel.getCurrentItem();
                // Wraps around: with 10 modes, previous from index 0 goes to 9. functions must not
                // be empty here.
                if (currentIndex > 0) {
                    currentIndex--;
                } else {
                    currentIndex = FunctionsFragment2.this.functions.size() - 1;
                }
                FunctionsFragment2.this.showFunction(currentIndex);
                FunctionsFragment2.this.sendFunctionValue(currentIndex, FunctionsFragment2.this.getSpeedProgress());
            }
        });
        this.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int currentIndex = FunctionsFragment2.this.functionWheel.getCurrentItem();
                // Wraps the other way: with 10 modes, next from index 9 goes to 0.
                if (currentIndex < FunctionsFragment2.this.functions.size() - 1) {
                    currentIndex++;
                } else {
                    currentIndex = 0;
                }
                FunctionsFragment2.this.showFunction(currentIndex);
                FunctionsFragment2.this.sendFunctionValue(currentIndex, FunctionsFragment2.this.getSpeedProgress());
            }
        });
    }

    private void initWheel() {
        // The list is read from DefaultData for the current activity, so getActivity must not be
        // null when this runs.
        this.functions = DefaultData.getXmasPlusModes(getActivity());

        // Seven rows of the wheel are visible at once.
        this.functionWheel.setVisibleItems(7);
        WheelAdapter adapter = new WheelFmAdapter(getActivity(), this.functions);
        adapter.setTextSize(16);
        this.functionWheel.setViewAdapter(adapter);
    }

    /**
     * Linear search for the first mode whose code equals value, returning its position; an unknown
     * code falls back to 0, so the wheel then shows the first mode.
     */
    private int indexOfFunction(int value) {
        for (CommandResult function : this.functions) {
            if (function.code == value) {
                return this.functions.indexOf(function);
            }
        }
        return 0;
    }

    /**
     * index must be within functions; the wheel moves to it with animation and the label shows
     * that mode's message.
     */
    private void showFunction(int index) {
        String name = this.functions.get(index).message;
        this.modelNameView.setText(name);
        this.functionWheel.setCurrentItem(index, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the container passed in is not used for layout parameters.
        return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_functions_xmas, null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Mirrors device state into the UI. The null checks cover calls made before onViewCreated has
     * created the views; the brightness is shown as slider progress.
     */
    public void updateState(GVXmasDeviceStateInfo info) {
        if (this.functionWheel != null) {
            // The reported effect is matched against mode codes, not wheel positions.
            showFunction(indexOfFunction(info.getEffect()));
        }
        if (this.speedSeekBar != null) {
            this.speedSeekBar.setProgress(info.getBrightness());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            ArrayList<String> ids = getArguments().getStringArrayList("DeviceUniIDs");
            deviceIds = new String[ids.size()];
            // toArray fills the array that was sized to the list, so deviceIds holds exactly the
            // IDs from the arguments.
            deviceIds = ids.toArray(deviceIds);
            deviceType = getArguments().getInt("DeviceType");
        }
        // Views must be bound before initWheel sets the adapter on functionWheel.
        initViews(view);
        initWheel();
        ((LEDControlTabFragmentActivityBase) getActivity()).getHeaderView().setPowerLayoutVisibility(true);
    }
}
