package com.melnelio.receivers;

import android.content.Context;

import com.melnelio.db.Settings;
import com.melnelio.utils.MTextUtils;

/**
 * Holds the device's unique code (UDID) and recognises the service messages addressed to it.
 */
public class SMSReceiver {

    /**
     * Stores the device's unique code under Settings "UDID" (Log strips it from log lines).
     */
    public static void setUDID(String udid, Context ctx) {
        Settings.setSetting("UDID", udid);
    }

    /**
     * True when msg is a service message for this device, i.e. it carries the device's own code;
     * such a message is not stored or shown as a message to the driver.
     */
    public static boolean parseSms(String msg, Context ctx) {
        String udid = Settings.getString("UDID", null);
        return msg != null && !MTextUtils.isEmpty(udid) && msg.contains(udid);
    }
}
