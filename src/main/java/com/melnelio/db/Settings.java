/*
 * Stores typed app settings as strings under the keys below, with DBUtils doing the actual reads
 * and writes. Each setter turns its value into a string (booleans into "1" or "0"), and each
 * getter parses the stored string back. A getter returns the caller's default when nothing is
 * stored, when the read throws or when the text does not parse. The context for DBUtils is taken
 * from the App instance on first use and kept in a static field that every method shares.
 */
package com.melnelio.db;

import android.content.Context;

import com.melnelio.application.App;

public class Settings {

    /**
     * Each constant's string value, not its field name, is the stored key. Changing a string makes
     * later reads look up a different key and miss values saved under the old one.
     */
    public static final String INFO_SOS_BUTTON_ACTV_SHOWED = "INFO_SOS_BUTTON_ACTV_SHOWED";
    public static final String ENABLED_PLAY_SOUND_CLIENT_IN_CAR = "ENABLED_PLAY_SOUND_CLIENT_IN_CAR";

    public static final String PASS = "phoneNumber";
    public static final String IS_TEXT_LOGIN = "IS_TEXT_LOGIN";
    public static final String IP_CONFIG_LOOP = "ipConfigLoop";
    public static final String UUID_STR = "UDID";
    public static final String IS_OUR_PHONE_STR = "IS_OUR_PHONE";
    public static final String WORK_CITY_STR = "WORK_CITY";
    public static final String SERVER_DATE = "SERVER_DATE";
    public static final String DEBUG_LOCATION_MODE = "DEBUG_LOCATION_MODE";
    public static final String APP_THEME = "BASE_APP_THEME";
    public static final String APP_THEME_MODE = "BASE_APP_THEME_MODE";
    public static final String APP_TEXT_SCALE = "APP_TEXT_SCALE";

    public static final String INFO_CONFIG_INTERFACE_ACTV_SHOWED = "INFO_CONFIG_INTERFACE_ACTV_SHOWED";
    public static final String ROUTE_WITH = "ROUTE_WITH";
    public static final String SOS_BTN_ADR = "SOS_BTN_ADR";
    public static final String SOS_BTN_NAME = "SOS_BTN_NAME";
    public static final String SOS_BTN_ENABLED = "SOS_BTN_ENABLED";
    public static final String SOS_STATUS = "SOS_STATUS";
    public static final String DRIVER_ID = "driverId";
    public static final String IMG_CODE = "IMG_CODE";
    public static final String NEW_MESS_DIALOG_ENABLED = "NEW_MESS_DIALOG_ENABLED";
    public static final String DRIVER_RATE = "DRIVER_RATE";
    public static final String DRIVER_IMG_URL = "DRIVER_IMG_URL";
    public static final String DRIVER_FULL_NAME = "DRIVER_FULL_NAME";
    public static final String IMEI = "IMEI";
    public static final String GEO_ZONE_MODE = "GEO_ZONE_MODE";
    public static final String IS_SHOWED_GEOZONES_EXAMPLES_MESS = "IS_SHOWED_GEOZONES_EXAMPLES_MESS";
    public static final String TIME_GENERATE_AES = "TIME_GENERATE_AES";
    public static final String TIME_BEFORE_DISABLED_AES = "TIME_BEFORE_DISABLED_AES";
    public static final String AES_KEY = "AES_KEY";

    public static final String TAXIMETER_PREV_STATUS = "TAXIMETER_PREV_STATUS";
    public static final String SOUND_NEED_INSPECTION = "SOUND_NEED_INSPECTION";
    public static final String LEFT_TIME_LOAD_PHOTO = "LEFT_TIME_LOAD_PHOTO";
    public static final String LEFT_TIME_UPDATE_DRIVER_INFO = "LEFT_TIME_UPDATE_DRIVER_INFO";
    public static final String TAXIMETER_TOTAL_DISTANCE = "TAXIMETER_TOTAL_DISTANCE";
    public static final String TAXIMETER_PREV_ORDER_ID = "TAXIMETER_PREV_ORDER_ID";


    public static final String GLE_STR = "GLE";
    public static final String ILS_NETWORK = "ILS_NETWORK";
    public static final String ILS_GPS = "ILS_GPS";

    public static final String APP_THEME_LIGHT_SENSITIVITY = "LIGHT_SENSITIVITY";

    /**
     * Filled by setContext on the first call of any setter or getter, and kept afterwards. Calling
     * setContext again replaces it.
     */
    private static Context ctx;

    public static void setSetting(String what, boolean mode ) {
        if (ctx == null)
            setContext();
        // true is written as "1" and false as "0", which is the format getBoolean reads back.
        DBUtils.setSetting(ctx, what, mode ? "1" : "0");
    }

    public static void setSetting(String what, String mode) {
        if (ctx == null)
            setContext();
        DBUtils.setSetting(ctx, what, mode);
    }

    public static void setSetting(String what, int mode ) {
        if (ctx == null)
            setContext();
        // The int, float, double and long overloads all store String.valueOf, so 42 becomes "42"
        // and 2.5f becomes "2.5". Read each value with a getter that can parse that text.
        DBUtils.setSetting(ctx, what, String.valueOf(mode));
    }

    public static void setSetting(String what, float mode ) {
        if (ctx == null)
            setContext();
        DBUtils.setSetting(ctx, what, String.valueOf(mode));
    }

    public static void setSetting(String what, double mode ) {
        if (ctx == null)
            setContext();
        DBUtils.setSetting(ctx, what, String.valueOf(mode));
    }

    public static void setSetting(String what, long mode ) {
        if (ctx == null)
            setContext();
        DBUtils.setSetting(ctx, what, String.valueOf(mode));
    }

    public static boolean getBoolean(String what, boolean defVal ) {
        if (ctx == null)
            setContext();
        boolean result = defVal;
        try {
            String res = DBUtils.getSetting(ctx, what);
            // Only an exact "1" gives true. Any other stored text, including "true", gives false
            // rather than the default. The default applies only when nothing is stored or the read
            // throws.
            if (res != null)
                result = res.equals("1");
        } catch (Exception e) {}
        return result;
    }

    public static String getString(String what, String defVal ) {
        if (ctx == null)
            setContext();
        String result = defVal;
        try {
            String res = DBUtils.getSetting(ctx, what);
            if (res != null)
                result = res;
        } catch (Exception e) {}
        return result;
    }

    public static int getInt(String what, int defVal ) {
        if (ctx == null)
            setContext();
        int result = defVal;
        try {
            String res = DBUtils.getSetting(ctx, what);
            if (res != null)
                result = Integer.valueOf(res);
        } catch (Exception e) {}
        return result;
    }

    public static float getFloat(String what, float defVal  ){
        if (ctx == null)
            setContext();
        float result = defVal;
        try {
            String res = DBUtils.getSetting(ctx, what);
            if (res != null)
                result = Float.valueOf(res);
        } catch (Exception e) {}
        return result;
    }

    public static double getDouble(String what, double defVal  ){
        if (ctx == null)
            setContext();
        double result = defVal;
        try {
            String res = DBUtils.getSetting(ctx, what);
            if (res != null)
                result = Double.valueOf(res);
        } catch (Exception e) {}
        return result;
    }

    public static long getLong(String what, long defVal ) {
        if (ctx == null)
            setContext();
        long result = defVal;
        try {
            String res = DBUtils.getSetting(ctx, what);
            // Long.valueOf accepts values beyond the int range, such as "3000000000", which getInt
            // would reject and replace with its default.
            if (res != null)
                result = Long.valueOf(res);
        } catch (Exception e) {}
        return result;
    }

    /**
     * Takes the context from the App singleton. Every accessor calls this when the context is
     * still null, so App must be set up before the first settings call.
     */
    public static void setContext(){
        ctx = App.getInstance().getContext();
    }
    
}
