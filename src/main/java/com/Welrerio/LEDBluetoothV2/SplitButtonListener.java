/*
 * Handles the popup's split label: it dismisses the popup held by the LampClickListener that
 * opened it, then has the activity split the tapped lamp's group into single lamps.
 */
package com.Welrerio.LEDBluetoothV2;

import android.view.View;

import com.Welrerio.LEDBluetoothV2.View.SceneLampView;

class SplitButtonListener implements View.OnClickListener {
    final LampClickListener listener;
    final View lampView;

    SplitButtonListener(LampClickListener listener, View lampView) {
        this.listener = listener;
        this.lampView = lampView;
    }

    @Override
    public void onClick(View view) {
        if (listener.popup != null && listener.popup.isShowing()) {
            listener.popup.dismiss();
        }
        listener.activity.splitLamp((SceneLampView) lampView);
    }
}
