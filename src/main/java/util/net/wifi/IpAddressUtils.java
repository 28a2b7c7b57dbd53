/*
 * Turns a packed IPv4 int into dotted text.
 */
package util.net.wifi;

public class IpAddressUtils {
    /**
     * Formats an IPv4 address as WifiInfo.getIpAddress gives it (first octet in the low byte).
     */
    public static String intToIp(int ip) {
        // >> keeps the sign, so the mask is needed. 0xC0000000 >> 24 gives -64, and masking it
        // gives 192.
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }
}
