package com.Welrerio.LEDBluetoothV2.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.Data.GroupInfo;
import com.Welrerio.LEDBluetoothV2.R;

import java.util.ArrayList;

/**
 * Expandable list of groups and their devices. Which row layout is used depends on the group's
 * enabled flag and the device's getDeviceType value.
 */
public class DeviceListAdapter extends BaseExpandableListAdapter {
    Context context;
    ArrayList<GroupInfo> groups;
    LayoutInflater inflater;

    /**
     * Several handlers below call the listener without a null check, so setListener must run
     * before rows can be tapped.
     */
    public interface DeviceListListener{
        void onGroupClick(GroupInfo groupInfo);
        void onDeviceInfoClick(LedDeviceInfo dev);
        void onGroupPowerButton(GroupInfo groupInfo,boolean isOn);
        void onGroupLongPress(GroupInfo groupInfo);
        void onDeviceLongPress(LedDeviceInfo dev);
        void onDevicePowerButton(LedDeviceInfo dev);
        void onDeviceClick(LedDeviceInfo dev);
        void onNewDeviceClick(LedDeviceInfo dev);
    }

    DeviceListListener listener;

    public DeviceListAdapter(Context context,ArrayList<GroupInfo> groups){
        this.context = context;
        this.groups = groups;
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public LedDeviceInfo getChild(int groupPosition, int childPosition) {
        return this.groups.get(groupPosition).getDevices().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, which matches hasStableIds returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isExpandable, View convertView, ViewGroup parent) {
        final LedDeviceInfo device = getChild(groupPosition,childPosition);
        if (device == null){
            return null;
        }

        // A getDeviceType value of 0 marks a device that is not yet added; it gets the add-new layout.
        if (device.getDeviceType() == 0) {
            View view = inflater.inflate(R.layout.uc_cell_deivce_new, null);
            bindNewDeviceView(device, view);
            return view;
        }else{
            View view = inflater.inflate(R.layout.uc_cell_deivce, null);
            bindDeviceView(device,view);
            return view;
        }


    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).getDevices().size();
    }

    @Override
    public GroupInfo getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final GroupInfo group = getGroup(groupPosition);
        if (group == null){
            return null;
        }

        // Disabled groups get a bare header. The empty click listener makes it clickable, so the
        // tap is consumed there rather than passed to the list.
        if (!group.isEnabled()){
            View view = inflater.inflate(R.layout.uc_cell_group_otherheader, null);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            return view;
        }
        else{
            View view = inflater.inflate(R.layout.uc_cell_group_header, null);

            TextView tvGroupName = (TextView) view.findViewById(R.id.uc_cell_group_header_tvTitle);
            TextView tvDetail = (TextView) view.findViewById(R.id.uc_cell_group_header_tvDetail);
            Button btnOn = (Button) view.findViewById(R.id.uc_cell_group_header_btnPowerOn);
            Button btnOff = (Button) view.findViewById(R.id.uc_cell_group_header_btnPowerOff);

            tvGroupName.setText(group.getGroupName());
            // The count comes from the group's device list at bind time, e.g. "3 " followed by the
            // label text.
            tvDetail.setText(group.getDevices().size() + " " + context.getString(R.string.LIST_GROUP_d_device));

            btnOn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onGroupPowerButton(group,true);
                }
            });

            btnOff.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onGroupPowerButton(group,false);
                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    listener.onGroupLongPress(group);
                    return true;
                }
            });

            // A click listener on the header takes the tap, so group clicks go to the listener
            // rather than to the list's own group handling.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onGroupClick(group);
                }
            });

            return view;
        }
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void setListener(DeviceListListener listener){
        this.listener = listener;
    }

    /**
     * Binds an added device row: detail text, icon, title, connection controls and click handlers.
     */
    private void bindDeviceView(final LedDeviceInfo dev,final View view){
        ImageView ivImage = (ImageView) view.findViewById(R.id.uc_deivce_list_cell_ivImage);
        TextView tvTitle = (TextView) view.findViewById(R.id.uc_deivce_list_cell_tvTitle);
        TextView tvDetail = (TextView) view.findViewById(R.id.uc_deivce_list_cell_tvDetail);
        TextView tvConnect= (TextView) view.findViewById(R.id.tv_connect);
        ImageButton btnPowerOn = (ImageButton) view.findViewById(R.id.uc_deivce_list_cell_btnPowerOn);
        RelativeLayout layoutCheck = (RelativeLayout) view.findViewById(R.id.uc_deivce_list_cell_layoutCheck);
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.uc_deivce_list_cell_progressBar);
        // getDeviceType 11 shows the address and colour order; every other value shows the protocol
        // version.
        if(dev.getDeviceType()==11){
            tvDetail.setText(dev.getAddress()+"\n"+context.getString(R.string.RGB_Sort)+":"+dev.getColorOrder());
        }
        else {
            tvDetail.setText(context.getString(R.string.hardware_version)+" " +"V"+dev.getProtocolVersion());
        }

        setDeviceIcon(dev,ivImage);

        // A null or empty name shows a prompt to long-press and rename.
        if (dev.getName() != null && !dev.getName().equalsIgnoreCase("")) {
            tvTitle.setText(dev.getName());
        }else{
            tvTitle.setText(R.string.txt_Long_press_modify);
        }

        // Connection state is only reflected for LED devices with a broadcast name. Other devices
        // always show the power button and hide the connect text and spinner.
        if (!TextUtils.isEmpty(dev.getBroadcastName()) && dev.isLedDevice()){
            // States not listed here leave the three views as the layout inflated them.
            switch (dev.getState()) {
                case STATE_CONNECTED:
                    btnPowerOn.setVisibility(View.VISIBLE);
                    tvConnect.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    break;
                case STATE_CONNECTING:
                    tvConnect.setVisibility(View.GONE);
                    btnPowerOn.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    break;
                case STATE_NO_CONNECT:
                    btnPowerOn.setVisibility(View.GONE);
                    tvConnect.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    break;
            }
        }else {
            tvConnect.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            btnPowerOn.setVisibility(View.VISIBLE);
        }

        // Tapping the connect text opens device info through a null-checked dispatch.
        tvConnect.setOnClickListener(v -> dispatchInfoClick(dev,tvConnect));
        btnPowerOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDevicePowerButton(dev);
            }
        });

        // Swallows touches on the check area
        layoutCheck.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onDeviceLongPress(dev);
                return true;
            }
        });

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDeviceClick(dev);
            }
        });
    }

    private void dispatchInfoClick(LedDeviceInfo dev, TextView tvConnect) {
        if (listener!=null){
            listener.onDeviceInfoClick(dev);
        }
    }

    /**
     * Binds the add-new row. Tapping the row or its button sends the same onNewDeviceClick.
     */
    private void bindNewDeviceView(final LedDeviceInfo dev,final View view){
        TextView tvTitle = (TextView) view.findViewById(R.id.uc_cell_deivce_new_tvTitle);
        TextView tvDetail = (TextView) view.findViewById(R.id.uc_cell_deivce_new_tvDetail);
        Button   btnAddNewDevice = (Button) view.findViewById(R.id.uc_cell_deivce_new_btnAddNewDevice);

        tvDetail.setText(dev.getBroadcastName());
        tvTitle.setText(context.getString(R.string.LIST_New_device_Title));

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNewDeviceClick(dev);
            }
        });

        btnAddNewDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNewDeviceClick(dev);
            }
        });

    }

    // Chooses the list icon from the device type code
    private void setDeviceIcon(LedDeviceInfo dev,ImageView ivImage){
        // Several codes share an icon (e.g. 34, 50, 66, 18 and 2 all use icon_led_two). Codes not
        // listed fall back to the unknown icon.
        if (dev.getDeviceType() == 20 || dev.getDeviceType() == 36 || dev.getDeviceType() == 68){
            ivImage.setImageResource(R.drawable.icon_led_rgbw);
        }else if (dev.getDeviceType() == 21 || dev.getDeviceType() == 22){
            ivImage.setImageResource(R.drawable.icon_led_rgbw_new);
        }else if (dev.getDeviceType() == 34 || dev.getDeviceType() == 50 || dev.getDeviceType() == 66){
            ivImage.setImageResource(R.drawable.icon_led_two);
        }else if (dev.getDeviceType() == 3){
            ivImage.setImageResource(R.drawable.icon_led_rgb);
        }else if(dev.getDeviceType() == 18 || dev.getDeviceType() == 2){
            ivImage.setImageResource(R.drawable.icon_led_two);
        }else if(dev.getDeviceType() == 17 || dev.getDeviceType() == 33 || dev.getDeviceType() == 1 || dev.getDeviceType() == 65){
            ivImage.setImageResource(R.drawable.icon_led_brightness);
        }else if (dev.getDeviceType() == 52){
            ivImage.setImageResource(R.drawable.icon_led_rgbw_sun);
        } else if (dev.getDeviceType() == 19){
            ivImage.setImageResource(R.drawable.icon_led_rgb);
        }else if (dev.getDeviceType() == 245 || dev.getDeviceType() == 247){
            ivImage.setImageResource(R.drawable.icon_led_speaker);
        }else if (dev.getDeviceType() == 35){
            ivImage.setImageResource(R.drawable.icon_led_shoe);
        }else if (dev.getDeviceType() == 226){
            ivImage.setImageResource(R.drawable.icon_led_gv_pluslight);
        }else if (dev.getDeviceType() == 225){
            ivImage.setImageResource(R.drawable.icon_led_xmas);
        }else if (dev.getDeviceType() == 227 || dev.getDeviceType() == 84 || dev.getDeviceType() == 67 || dev.getDeviceType() == 5) {
            ivImage.setImageResource(R.drawable.icon_led_ctr_rgb);
        }
        else{
            ivImage.setImageResource(R.drawable.select_color_unkown);
        }
    }


}
