/*
 * Shows the phone's current Wi-Fi SSID, BSSID and IP address with a status line that puts the
 * connection into one of four cases: not connected, incomplete details, a specific control box, or
 * another network. All views are filled in onStart, so the text is refreshed each time the screen
 * becomes visible.
 */
package com.Welrerio.LEDBluetoothV2;

import android.os.Bundle;
import android.widget.TextView;

import util.net.wifi.IpAddressUtils;
import util.net.wifi.WifiHelper;

import smb.android.controls.SMBActivityBase;

public class TestActivity extends SMBActivityBase  {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
    }

    @Override
    protected void onStart() {

        TextView tvSSID=getContentRoot().findViewById(R.id.activity_test_tvSSID);
        TextView tvBSSID=getContentRoot().findViewById(R.id.activity_test_tvbSSID);
        TextView tvIP=getContentRoot().findViewById(R.id.activity_test_tvIP);
        TextView tvConnectionInfo=getContentRoot().findViewById(R.id.activity_test_tvConnectionInfo);

        // A new helper is built in each onStart, so it reads the connection as it is at that
        // moment.
        WifiHelper wifiHelper=new WifiHelper(this);
        if(wifiHelper.isWifiConnected()) {
            //the user is connected to a Wi-Fi connection
            String ssid = wifiHelper.getSsid();
            // Upper-cased so the prefix test below matches against its uppercase BSSID pattern.
            String bssid = wifiHelper.getBssid().toUpperCase();
            // The integer address is turned into dotted text before the prefix test.
            String ip = IpAddressUtils.intToIp(wifiHelper.getIpAddress());

            // All three values must be non-empty before the control box test runs; otherwise the
            // raw values are shown with an undetermined status.
            if(ssid != null && !ssid.isEmpty() && bssid != null && !bssid.isEmpty() && ip != null && !ip.isEmpty()){
                //we got all the data we needed
                if (ssid.startsWith("Philips") && bssid.startsWith("AC:CF:23:") && ip.startsWith("10.10.123.")) {
                    // The control box case needs the SSID, BSSID and IP prefixes all to match; a
                    // single mismatch falls to the other-network branch.
                    tvSSID.setText("SSID:" + ssid);
                    tvBSSID.setText("BSSID:" + bssid);
                    tvIP.setText("IP:" + ip);
                    tvConnectionInfo.setText("Status:the user is connected to a Illuminate control box");
                }else{
                    tvSSID.setText("SSID:" + ssid);
                    tvBSSID.setText("BSSID:" + bssid);
                    tvIP.setText("IP:" + ip);
                    tvConnectionInfo.setText("Status:the user is connected to a Wi-Fi connection that is not the Illuminate controller box.");
                }
            }else {
                tvSSID.setText("SSID:" + ssid);
                tvBSSID.setText("BSSID:" + bssid);
                tvIP.setText("IP:" + ip);
                tvConnectionInfo.setText("Status:Can not detect if the user is connected to a control box");
            }
        }else {
            //the user is connected to nothing
            tvSSID.setText("SSID:");
            tvBSSID.setText("BSSID:");
            tvIP.setText("IP:");
            tvConnectionInfo.setText("Status:the user is connected to nothing");
        }
        // The views are filled before the base onStart runs.
        super.onStart();
    }
}
