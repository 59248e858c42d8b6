/*
 * Reads and switches the device's Wi-Fi hotspot through WifiManager methods looked up by name with
 * reflection.
 */
package com.melnelio.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

public class WifiHotspotUtils {
    /**
     * Any failure to find or invoke the method is reported as false, the same as a disabled
     * hotspot.
     */
    public static boolean isHotspotEnabled(Context context) {
        WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        boolean isWifiApEnabled;
        try {
            Method method = wifimanager.getClass().getDeclaredMethod("isWifiApEnabled");
            method.setAccessible(true);
            isWifiApEnabled = (Boolean) method.invoke(wifimanager);
        } catch (Throwable ignored) {
            isWifiApEnabled = false;
        }
        return isWifiApEnabled;
    }

    /**
     * Acts only when Wi-Fi is off or not connected: it turns Wi-Fi off, then calls
     * setWifiApEnabled with a null configuration and enable. The result is true when that call did
     * not throw, not a confirmation that the hotspot changed state. With Wi-Fi connected it
     * changes nothing and returns false.
     */
    public static boolean enableHotspot(Context context, boolean enable) {
        boolean result = false;
        WifiManager wifimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        try {
            if (!wifimanager.isWifiEnabled() || !mWifi.isConnected()) {
                wifimanager.setWifiEnabled(false);
                Method method = wifimanager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
                method.invoke(wifimanager, null, enable);
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
