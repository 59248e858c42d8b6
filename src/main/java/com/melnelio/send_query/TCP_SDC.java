/*
 * Holds static state shared across the process for the short-form SERVICE_BASE exchange: the last
 * full reply with its version and time, whether the server has authorized the short form, and
 * whether the app allows it. TCPUtils writes this state when parsing replies and reads it when
 * building requests, and TCPSender clears it on disconnect. All accessors lock on the class except
 * cacheIsOld.
 */
package com.melnelio.send_query;

import com.melnelio.log.Log;
import com.melnelio.services.ServiceBase;

public class TCP_SDC {

    private final static String LOG = Log.LOG_TCP_SDC;

    private static final long LIFE_TIME_CACHE = 300000; /*ms*/

    public static boolean IS_LAST_SDC = false; // последний ответ взят из кэша sdc

    private static String LAST_JSON_CACHE = "";
    private static long sdc_version = -1;
    private static long cacheCreatedTime = -1;

    private static boolean can_send_sdc = false;
    private static boolean is_auth_tcp_for_sdc = false;

    /**
     * Resets the version and authorization but keeps the stored JSON and its creation time.
     */
    static synchronized void clear() {
        sdc_version = -1;
        is_auth_tcp_for_sdc = false;
        ServiceBase.WorkedData.needUpdateIndeterminately();
        Log.d(LOG, "Clear");
    }

    static synchronized boolean getCanSendSDC() {
        return can_send_sdc && !ServiceBase.SOSState.isEnabledOrRequred();
    }

    static synchronized void setCanSendSDC(boolean can_send_sdc_) {
        can_send_sdc = can_send_sdc_;
    }

    static synchronized boolean getAuthSDC() {
        return is_auth_tcp_for_sdc;
    }

    static synchronized void setAuthSDC(boolean is_auth_tcp_for_sdc_) {
        is_auth_tcp_for_sdc = is_auth_tcp_for_sdc_;
    }

    static synchronized void setLastJSON(String JSON, long sdc_version_) {
        Log.d(LOG, "Set new version " + sdc_version + "->" + sdc_version_ + " JSON=" + JSON);
        LAST_JSON_CACHE = JSON;
        sdc_version = sdc_version_;
        cacheCreatedTime = System.currentTimeMillis();
    }

    public synchronized static long getSDCVersion() {
        return sdc_version;
    }

    static synchronized String getSDCJSON() {
        Log.d(LOG, "Get from cache: " + LAST_JSON_CACHE);
        return LAST_JSON_CACHE;
    }

    /**
     * False until setLastJSON first runs; true once 300000 ms (five minutes) have passed since
     * then.
     */
    static boolean cacheIsOld() {
        return cacheCreatedTime != -1 && System.currentTimeMillis() - cacheCreatedTime >= LIFE_TIME_CACHE;
    }

}
