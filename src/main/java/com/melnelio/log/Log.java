/*
 * Routes tagged log messages to logcat and to one text file per tag. Each of i, d and e first
 * checks isEnabledConsoleLog, which returns false, so nothing reaches logcat. It then calls
 * writeToFile, which writes only when the tag is in ENABLED_LOGS, strips the UDID setting from the
 * message and hands "tag message" to LogFile.writeLog. The level (i, d or e) is not recorded in
 * the file. sendLogFile starts an upload of one tag's file through LogFile.
 */
package com.melnelio.log;

import android.content.Context;

import com.melnelio.db.Settings;

public class Log {

    public static final String
            LOG_ENTER_ACTIVITY =  "LOG_ENTER_ACTIVITY",
            LOG_KEYGER =  "LOG_KEYGER",
            LOG_LOCATION =  "LOG_LOCATION",
            LOG_HTTP_SENDER =  "LOG_HTTP_SENDER",
            LOG_TCP_SENDER =  "LOG_TCP_SENDER",
            LOG_TCP_SDC =  "LOG_TCP_SDC",
            LOG_BASE_STATUS =  "LOG_BASE_STATUS",
            LOG_BASE_SENDER =  "LOG_BASE_SENDER",
            LOG_TAXIMETER =  "LOG_TAXIMETER"
            ;

    /**
     * Tags that may reach files. LOG_TCP_SDC is declared above but not listed here, so its
     * messages are dropped from files, as are messages under any other tag, such as LogFile's own.
     */
    private static final String[] ENABLED_LOGS = new String[]{
            LOG_ENTER_ACTIVITY,
            LOG_KEYGER,
            LOG_LOCATION,
            LOG_HTTP_SENDER,
            LOG_TCP_SENDER,
            LOG_BASE_STATUS,
            LOG_TAXIMETER,
            LOG_BASE_SENDER

    };


    public static void i(String tag, String mess) {
        if (isEnabledConsoleLog()) {
            android.util.Log.i(tag, mess);
        }
        writeToFile(tag, mess);
    }

    public static void d(String tag, String mess) {
        if (isEnabledConsoleLog()) {
            android.util.Log.d(tag, mess);
        }
        writeToFile(tag, mess);
    }

    public static void e(String tag, String mess) {
        if (isEnabledConsoleLog()) {
            android.util.Log.e(tag, mess);
        }
        writeToFile(tag, mess);
    }

    private static void writeToFile(String tag, String mess) {
        if (isEnabledFileLog(tag)) {
            // The tag goes both into the line text and into the file name, so each enabled tag
            // appends to its own file.
            LogFile.writeLog(tag + " " + replace(mess), tag);
        }
    }

    /**
     * Linear scan with equals: a null tag, or one not in ENABLED_LOGS, gives false.
     */
    private static boolean isEnabledFileLog(String tag) {
        boolean _return = false;
        if (tag != null) {
            for (String s : ENABLED_LOGS) {
                if (s.equals(tag)) {
                    _return = true;
                    return _return;
                }
            }

        }
        return _return;
    }

    public static void sendLogFile(Context context, String fileName) {
        // Five is the attempt budget; LogFile counts it down on each failed upload.
        LogFile.sendLog(context, fileName, 5);
    }

    private static boolean isEnabledConsoleLog() {
        return false;
    }

    // Strips the device UDID from the message before it is written to the file
    private static String replace(String in) {
        String uuid = Settings.getString("UDID", null);
        // A null message or an unset UDID leaves the text unchanged.
        if (in != null && uuid != null) {
            if (in.contains(uuid)) {
                in = in.replace(uuid, "");
            }
        }
        return in;
    }
}
