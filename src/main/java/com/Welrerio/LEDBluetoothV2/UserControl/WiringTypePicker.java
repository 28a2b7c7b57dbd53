/*
 * Popup with two radio groups whose checked buttons map to the values 1 to 3, stored as the
 * firstWire and secondWire of a WiringStruct. The constructor binds the views, shows the wiring
 * row only for device type 0x54, and pre-checks both groups from the default struct. Confirm
 * builds a new struct from the current checks and hands it to onConfirm, and both buttons close
 * the popup if showPopup has created one.
 */
package com.Welrerio.LEDBluetoothV2.UserControl;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.Welrerio.LEDBluetoothV2.Model.WiringStruct;
import com.Welrerio.LEDBluetoothV2.R;

import smb.android.controls.BaseControl;

public abstract class WiringTypePicker extends BaseControl {
    private PopupWindow popupWindow;
    private Button cancelButton;
    private Button confirmButton;

    private RadioGroup typeGroup;
    private RadioButton type1Button;
    private RadioButton type2Button;
    private RadioButton type3Button;

    private RadioGroup sortGroup;
    private RadioButton sort1Button;
    private RadioButton sort2Button;
    private RadioButton sort3Button;

    private LinearLayout wiringLayout;

    /**
     * Maps the checked button id to 1, 2 or 3; any other id, including -1 when nothing is checked,
     * gives 0.
     */
    private byte typeFromId(int typeId) {
        switch (typeId) {
            case R.id.uc_pop_wiringtype_for_rgbwmini_rdoBtnType1: return 1;
            case R.id.uc_pop_wiringtype_for_rgbwmini_rdoBtnType2: return 2;
            case R.id.uc_pop_wiringtype_for_rgbwmini_rdoBtnType3: return 3;
            default: return 0;
        }
    }

    private byte sortFromId(int sortId) {
        switch (sortId) {
            case R.id.uc_pop_wiringtype_for_rgbwmini_rdoBtnSort1: return 1;
            case R.id.uc_pop_wiringtype_for_rgbwmini_rdoBtnSort2: return 2;
            case R.id.uc_pop_wiringtype_for_rgbwmini_rdoBtnSort3: return 3;
            default: return 0;
        }
    }

    /**
     * Values outside 1 to 3 leave the group untouched, so a default of 0 shows no selection, and
     * confirm then returns 0 again.
     */
    private void checkType(int type) {
        switch (type)
        {
            case 1: type1Button.setChecked(true); break;
            case 2: type2Button.setChecked(true); break;
            case 3: type3Button.setChecked(true); break;
        }
    }

    private void checkSort(int sort) {
        switch (sort)
        {
            case 1: sort1Button.setChecked(true); break;
            case 2: sort2Button.setChecked(true); break;
            case 3: sort3Button.setChecked(true); break;
        }
    }

    private void bindViews(int type) {
        confirmButton = (Button)getRootView().findViewById(R.id.uc_pop_wiringtype_for_rgbwmini_btnConfirm);
        cancelButton = (Button)getRootView().findViewById(R.id.uc_pop_wiringtype_for_rgbwmini_btnCancel);
        wiringLayout = (LinearLayout)getRootView().findViewById(R.id.ll_wiring);
        // Only the visibility changes; the hidden groups are still read on confirm.
        wiringLayout.setVisibility(type == 0x54 ? View.VISIBLE : View.GONE);

        typeGroup = (RadioGroup)getRootView().findViewById(R.id.uc_pop_wiringtype_for_rgbwmini_radioGroupDeviceType);
        type1Button = (RadioButton)getRootView().findViewById(R.id.uc_pop_wiringtype_for_rgbwmini_rdoBtnType1);
        type2Button = (RadioButton)getRootView().findViewById(R.id.uc_pop_wiringtype_for_rgbwmini_rdoBtnType2);
        type3Button = (RadioButton)getRootView().findViewById(R.id.uc_pop_wiringtype_for_rgbwmini_rdoBtnType3);
        sortGroup = (RadioGroup)getRootView().findViewById(R.id.uc_pop_wiringtype_for_rgbwmini_radioGroupSort);
        sort1Button = (RadioButton)getRootView().findViewById(R.id.uc_pop_wiringtype_for_rgbwmini_rdoBtnSort1);
        sort2Button = (RadioButton)getRootView().findViewById(R.id.uc_pop_wiringtype_for_rgbwmini_rdoBtnSort2);
        sort3Button = (RadioButton)getRootView().findViewById(R.id.uc_pop_wiringtype_for_rgbwmini_rdoBtnSort3);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopup();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new struct is built on every confirm, so the default passed to the constructor
                // is never modified here.
                WiringStruct wiring = new WiringStruct();
                wiring.firstWire = typeFromId(typeGroup.getCheckedRadioButtonId());
                wiring.secondWire = sortFromId(sortGroup.getCheckedRadioButtonId());
                onConfirm(wiring);
                if (popupWindow != null) popupWindow.dismiss();
            }
        });
    }

    /**
     * Does nothing before showPopup has created a window.
     */
    public void dismissPopup() {
        if (popupWindow != null) popupWindow.dismiss();
    }

    public abstract void onConfirm(WiringStruct wiring);

    public void showPopup(View v, int gravity, int x, int y) {
        // A new full-screen, focusable window with a semi-opaque black backdrop replaces the field
        // on every call.
        popupWindow = new PopupWindow(getRootView(), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#C8000000")));
        popupWindow.setOutsideTouchable(false);
        popupWindow.setFocusable(true);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.showAtLocation(v, gravity, x, y);
    };

    /**
     * The buttons only exist after bindViews, so the groups are pre-checked after it; defaultValue
     * is dereferenced, so it must not be null.
     */
    public WiringTypePicker(Context context, WiringStruct defaultValue, int deviceType)
    {
        super(context);
        setContentView(R.layout.uc_pop_wiringtype_for_rgbwmini);
        bindViews(deviceType);
        checkType(defaultValue.firstWire);
        checkSort(defaultValue.secondWire);
    }
}
