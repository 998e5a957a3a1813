package com.jalnoren.abtest;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Builds a device key of the form imei_mac_brand_model for request payloads. The MAC is read from
 * the interface named wlan0 as colon-separated uppercase hex. It is cached in MacAddressStore so
 * that a later run which cannot read it reuses the last one seen.
 */
class DeviceInfo {
    public static String getDeviceKey(Context context) {
        String macAddress = null;

        String phonemodel = Build.BRAND + "_" + Build.MODEL;

        try {
            String mac = getMacAddress();
            if (mac != null && !"".equals(mac)) {
                macAddress = mac;
                MacAddressStore.putString(context, "mac", macAddress);
            } else {
                // Falls back to the cached MAC, or the literal text "null" if none was ever
                // stored; an exception while listing interfaces gives "-1" instead.
                macAddress = MacAddressStore.getString(context, "mac", "null");
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            macAddress = "-1";
        }

        // Stays "-1" when there is no telephony service or the call throws.
        String imei = "-1";
        try {
            TelephonyManager telManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (null != telManager) {
                imei = telManager.getDeviceId();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Spaces are removed only from the brand and model part. Example: imei "-1", brand "B" and
        // model "M 2" give "-1_<mac>_B_M2".
        return imei + "_" + macAddress + "_" + phonemodel.replace(" ", "");
    }

    public static String getMacAddress() throws SocketException {

        String wifiMac = null;
        Enumeration<NetworkInterface> enumeration = NetworkInterface
                .getNetworkInterfaces();
        while (enumeration.hasMoreElements()) {
            NetworkInterface wifi = enumeration.nextElement();

            byte[] buffer = wifi.getHardwareAddress();
            if (buffer != null && buffer.length != 0) {
                StringBuilder sb = new StringBuilder();
                for (byte aBuffer : buffer) {
                    // For a byte argument %02X prints the unsigned value, so each byte gives
                    // exactly two digits and a colon; the trailing colon is removed next.
                    sb.append(String.format("%02X:", aBuffer));
                }
                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1);
                }

                // Every interface with a hardware address is formatted, but only wlan0 is kept;
                // without wlan0 the result is null.
                if (wifi.getName().equals("wlan0")) {
                    wifiMac = sb.toString();
                }
            }
        }

        return wifiMac;
    }
}
