/*
 * Gives each home-screen widget its Off, On and settings buttons, and turns presses of Off or On
 * into power commands for the LED devices stored for that widget. onUpdate attaches, to every
 * widget id, two broadcasts that come back to this same provider and one intent that opens
 * WidgetManagerActivity. onReceive reads the widget id from the broadcast and loads that widget's
 * stored MAC addresses as device infos. It then hands them to BleDeviceController with on or off.
 * onDeleted drops each removed widget's stored name.
 */
package com.Welrerio.LEDBluetoothV2.AppWidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.Welrerio.LEDBluetoothV2.COMM.Model.LedDeviceInfo;
import com.Welrerio.LEDBluetoothV2.Common.Logger;
import com.Welrerio.LEDBluetoothV2.Common.SettingsStore;
import com.Welrerio.LEDBluetoothV2.Data.DeviceDataUtils;
import com.Welrerio.LEDBluetoothV2.Data.WidgetConfigStore;
import com.Welrerio.LEDBluetoothV2.R;
import com.Welrerio.LEDBluetoothV2.task.BleDeviceController;

import java.util.ArrayList;

public class ExampleAppWidgetProvider extends AppWidgetProvider {
    public static PendingIntent buildConfigIntent(Context context, int widgetId) {
        Intent intent = new Intent();
        intent.setClass(context, WidgetManagerActivity.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The widget id doubles as the request code, so each widget gets its own PendingIntent
        // with its own extra. FLAG_CANCEL_CURRENT replaces any earlier one for that id.
        return PendingIntent.getActivity(context, widgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    public static PendingIntent buildActionIntent(Context context, String action, int widgetId) {
        Intent intent = new Intent(action);
        intent.setClass(context, ExampleAppWidgetProvider.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The action string is what onReceive compares against to pick power on or off. Using the
        // widget id as request code keeps the intents of different widgets from overwriting each
        // other.
        return PendingIntent.getBroadcast(context, widgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int widgetId : appWidgetIds) {
            SettingsStore.peekInstance().removeWidgetName(widgetId);
        }
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without the extra give -1 here, and the stored addresses are still looked up
        // for that id.
        int widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        Logger.debug("----------------------------------WidgetManagerReceiver----------------------");
        if (!((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter().isEnabled()) {
            // The toast only warns; the power operation below still runs with Bluetooth off.
            Toast.makeText(context, context.getText(R.string.Widget_openBluetooth), Toast.LENGTH_SHORT).show();
        }
        // This lookup runs for every broadcast, including system widget broadcasts that match
        // neither action.
        ArrayList<LedDeviceInfo> deviceInfos = DeviceDataUtils.loadDeviceInfos(WidgetConfigStore.getMacAddresses(widgetId, context), context);
        if (intent.getAction().equals("action.widget.PowerOff")) {
            BleDeviceController.startOperation(false, deviceInfos);
        } else if (intent.getAction().equals("action.widget.PowerOn")) {
            BleDeviceController.startOperation(true, deviceInfos);
        }
        // The base class dispatches the standard widget broadcasts to onUpdate, onDeleted and the
        // other callbacks.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int widgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_main);

            views.setOnClickPendingIntent(R.id.widget_layout_main_btnOff, buildActionIntent(context, "action.widget.PowerOff", widgetId));
            views.setOnClickPendingIntent(R.id.widget_layout_main_btnOn, buildActionIntent(context, "action.widget.PowerOn", widgetId));

            views.setOnClickPendingIntent(R.id.widget_layout_main_btnSet, buildConfigIntent(context, widgetId));
            appWidgetManager.updateAppWidget(widgetId, views);
        }
    }
}
