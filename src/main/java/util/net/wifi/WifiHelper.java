/*
 * Reads the current Wi-Fi state from the system services. It keeps the application context, so the
 * helper can outlive an activity. Each getter asks WifiManager again, so the values show the
 * connection at the moment of the call.
 */
package util.net.wifi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiHelper {
    private final Context context;

    public WifiHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean isWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or missing Wi-Fi network info counts as not connected.
        NetworkInfo info = cm == null ? null : cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.isConnected();
    }

    private WifiInfo getConnectionInfo() {
        return ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
    }

    /** The SSID without the quotes WifiInfo puts round it. */
    public String getSsid() {
        String ssid = getConnectionInfo().getSSID();
        // Quotes are stripped only when both ends are quotes, so "Home" with quotes becomes Home.
        // An SSID without quotes comes back unchanged.
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public String getBssid() {
        return getConnectionInfo().getBSSID();
    }

    public int getIpAddress() {
        // The first octet is in the low byte, and IpAddressUtils.intToIp formats it.
        return getConnectionInfo().getIpAddress();
    }
}
