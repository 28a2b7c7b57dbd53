/*
 * Shows a popup above a grouped lamp when it is tapped, offering to split the group; taps on
 * single lamps, or taps made while no background is loaded, do nothing. The popup is kept in a
 * field so that a new tap, or SplitButtonListener, can dismiss the previous one.
 */
package com.Welrerio.LEDBluetoothV2;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Common.App;
import com.Welrerio.LEDBluetoothV2.View.SceneLampView;

class LampClickListener implements View.OnClickListener {
    PopupWindow popup;
    final SceneActivity activity;

    LampClickListener(SceneActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (activity.sceneBitmap == null) return;
        if (((SceneLampView) view).getSceneLampBeans().size() > 1) {
            if (popup != null && popup.isShowing()) {
                popup.dismiss();
            }

            View content = activity.host.getLayoutInflater().inflate(R.layout.uc_pop_scene_splitgroup, null);
            // The content is measured before the popup exists so its size can position it.
            // showAsDropDown places the popup below the anchor, so yOff lifts it by the view
            // height, its own height and a 7dp gap, and xOff centres it less 2dp.
            content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            //获取内容的View
            TextView tvSplitGroup = (TextView) content.findViewById(R.id.uc_pop_scene_splitgroup_textView1);
            tvSplitGroup.setOnClickListener(new SplitButtonListener(this, view));

            popup = new PopupWindow(content, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
            popup.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.scene_popbg));
            int popupWidth = popup.getContentView().getMeasuredWidth();
            int popupHeight = popup.getContentView().getMeasuredHeight();
            int xOff = view.getWidth() / 2 - popupWidth / 2 - (int) App.getInstance().dpToPxRounded(2);
            int yOff = -(view.getHeight()) - popupHeight - (int) App.getInstance().dpToPxRounded(7);
            popup.showAsDropDown(view, xOff, yOff);
        }
    }
}
