/*
 * Static helpers for device identity and process state: the stored or telephony-reported IMEI, the
 * SIM line number, the class name of the top activity of the most recent task, and whether a given
 * service class is running. The TelephonyManager is fetched once, kept in a static field and
 * shared by the two phone methods.
 */
package com.melnelio.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.melnelio.db.Settings;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class Utils {

    private static TelephonyManager tm;

    /**
     * Prefers the IMEI saved in Settings under "IMEI". Only when that is empty does it ask the
     * telephony service, and if that call throws, for example without the phone permission, the
     * empty stored value is returned.
     */
    public static String getIMEI(Context ctx) {
        String imei = Settings.getString("IMEI", "");
        if (TextUtils.isEmpty(imei)) {
            if (tm == null) {
                tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            }
            try {
                imei = tm.getDeviceId();
            } catch (Exception e) {
            }
        }
        return imei;
    }

    public static String getLine1Number(Context ctx) {
        if (tm == null) {
            tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return tm.getLine1Number();
    }

    @Nullable
    public static String getTopActivityName(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for at most one task, the most recent; null when the list is empty.
        List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(1);
        return taskInfo.size() > 0 ? taskInfo.get(0).topActivity.getClassName() : null;
    }

    public static boolean isServiceRunning(Context ctx, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
