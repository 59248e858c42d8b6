/*
 * Static checks that each answer one boolean question: whether a location fix is mocked, whether
 * this device's IMEI is on a fixed list for a role, whether a network is connected, whether
 * packages are installed, whether a service class is running, and whether a news dialog was
 * already shown. The only shared state is the cached IMEI. The first isAdmin call that reaches the
 * telephony service fills it, and later calls reuse it, including the nested ONLY_ME check inside
 * ADMIN. No method has to be called before another.
 */
package com.melnelio.check;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.melnelio.log.Log;

import java.util.List;

public class Check {
    /**
     * Cached for the life of the process. While it is null or empty, every isAdmin call with a
     * non-null context asks the telephony service again, so a null answer is retried on the next
     * call rather than remembered.
     */
    private static String deviceIMEI = null;

    public static enum ADMIN_ROLE {
        ADMIN, ONLY_ME, TESTER
    }

    /**
     * On API 18 and above the answer comes from the Location itself, so location must not be null
     * there. Below 18 the location is ignored and the answer comes from the secure setting: any
     * value other than "0" counts as mock.
     */
    public static boolean isMockLocation(Context context, Location location) {
        if (Build.VERSION.SDK_INT >= 18)
            return location.isFromMockProvider();
        else
            return !Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ALLOW_MOCK_LOCATION).equals("0");

    }

    /**
     * Returns false for a null context, for an IMEI that stays null, or when any exception is
     * thrown during the lookup, because the exception is swallowed and admin keeps its initial
     * false.
     */
    public static boolean isAdmin(Context ctx, ADMIN_ROLE type) {
        boolean admin = false;
        if (ctx != null)
            try {
                // Если IMEI устройтсва не задан записываем его
                if (TextUtils.isEmpty(deviceIMEI)) {
                    TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
                    deviceIMEI = telephonyManager.getDeviceId();
                }

                if (deviceIMEI != null)
                    switch (type) {
                        // Matches against four fixed IMEIs only.
                        case ONLY_ME:
                            if (
                                //me
                                    deviceIMEI.equals("000000000000001") ||                       //SG 4
                                    // dev test
                                            deviceIMEI.equals("000000000000002") ||             // Xiaomi Mi5
                                            deviceIMEI.equals("000000000000003") ||             // Honor
                                            deviceIMEI.equals("000000000000004")                // LG-H850
                                    )
                                admin = true;
                            break;
                        // Passes two extra IMEIs and then every ONLY_ME device, so ONLY_ME is a
                        // subset of ADMIN. The recursion goes one level deep and reuses the cached
                        // IMEI.
                        case ADMIN:
                            if (deviceIMEI.equals("000000000000005") ||                      // Samsung SM-J500F
                                    deviceIMEI.equals("000000000000006") ||                       // Samsung SM-J500FN
                                    // me
                                    isAdmin(ctx, ADMIN_ROLE.ONLY_ME))
                                admin = true;
                            break;
                        // TESTER has its own two IMEIs and does not include ONLY_ME or ADMIN
                        // devices. Being the last case, it needs no break.
                        case TESTER:
                            if (deviceIMEI.equals("000000000000007") ||                     //SG 1
                                    deviceIMEI.equals("000000000000008")                   //SG 2
                                    )
                                admin = true;
                    }
            } catch (Exception e) {

            }
        return admin;
    }

    /**
     * A null context is reported as online (true), not offline. Otherwise the result is true only
     * if there is an active network and it is connected.
     */
    public static boolean isOnline(Context context) {
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            return (netInfo != null && netInfo.isConnected());
        }
        return true;
    }

    /**
     * Reads the same key that newsDialogIsShowed writes, with a default of false. Changing the key
     * string in both places makes every device show the dialog again.
     */
    public static boolean isShowedNewsDialog() {
        return com.melnelio.db.Settings.getBoolean("newsDialogShowed1.60", false);
    }

    public static void newsDialogIsShowed() {
        com.melnelio.db.Settings.setSetting("newsDialogShowed1.60", true);
    }

    //возвращает true если пакет уже установлен на устройстве
    public static boolean packageAlreadyInstalled(Context context, String... packageNames) {
        // Returns true as soon as one name resolves and stops looking. A name that is not
        // installed is skipped through NameNotFoundException, and an empty argument list gives
        // false.
        boolean result = false;
        PackageManager pm = context.getPackageManager();
        for (String commonPackage : packageNames)
            try {
                PackageInfo info = pm.getPackageInfo(commonPackage, 0);
                if (info != null) {
                    result = true;
                    break;
                }
            } catch (PackageManager.NameNotFoundException e) {

            }
        return result;
    }

    // Проверка запущен ли сервис
    public static boolean isServiceRunning(Context context, Class<?> clazz) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first 200 running services are examined, so a matching service beyond that
        // count is not found.
        List<ActivityManager.RunningServiceInfo> listServ = manager.getRunningServices(200);
        for (int i = 0; i < listServ.size(); i++) {
            ActivityManager.RunningServiceInfo service = listServ.get(i);
            // Compares the fully qualified class name, ignoring case.
            if (clazz.getName().equalsIgnoreCase(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // Логирует названия запущенных задач, всегда возвращает false
    public static boolean isAppRunning(Context context, String packageName) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);

            for (int i = 0; i < taskInfo.size(); i++) {
                // toShortString gives a form like "{com.a/com.a.Main}". substring(1, k) drops the
                // leading brace and keeps "com.a". Without a slash the brace stays, the lookup
                // fails, and "???" is logged.
                String ac = taskInfo.get(i).baseActivity.toShortString();
                int k = ac.indexOf("/");
                if (-1 != k) {
                    ac = ac.substring(1, k);
                }

                final PackageManager packageManager = context.getPackageManager();
                ApplicationInfo applicationInfo = null;
                try {
                    applicationInfo = packageManager.getApplicationInfo(ac, 0);
                } catch (final PackageManager.NameNotFoundException e) {
                }
                final String title = (String) ((applicationInfo != null) ? packageManager.getApplicationLabel(applicationInfo) : "???");
                Log.i("ACTV_PKG", title);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
