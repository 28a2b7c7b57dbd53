package com.Welrerio.LEDBluetoothV2;

import android.support.v4.app.Fragment;

// 用于控制页签页。

public abstract class TabControlFragment extends Fragment {
    /**
     * Throws ClassCastException if getActivity() is not a LEDControlTabFragmentActivityBase.
     */
    public LEDControlTabFragmentActivityBase getControlActivity() {
        return (LEDControlTabFragmentActivityBase) this.getActivity();
    }
}
