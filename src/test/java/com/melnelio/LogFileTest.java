package com.melnelio;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The server asks for the app's log files with the message CMD[SEND_LOG]; they go up as multipart uploads. */
public class LogFileTest extends ScreenTestBase {

    private final File KEYGER_LOG = new File(RuntimeEnvironment.getApplication().getFilesDir(), ".log/LOG_KEYGER.txt");

    @Test
    public void logsArriveAfterFailedTriesAndAnAlertReportsThem() throws Exception {
        loginWithService();
        waitFor("the key exchange's log", KEYGER_LOG::exists);
        admin("do", "log_fail", "value", "2");
        admin("do", "message", "text", "CMD[SEND_LOG]");
        waitFor("upload", () -> has("logs", "title", "LOG_KEYGER 101"));
        waitFor("alert", () -> has("alerts", "text", "LOG_KEYGER 101 is Sended"));
        assertEquals(0, server.driverState(PHONE).get("logFailures").getAsInt());
        assertTrue(!KEYGER_LOG.exists());
    }

    /** After five failed tries a file is dropped unsent. */
    @Test
    public void fileIsDroppedAfterFiveFailedTries() throws Exception {
        loginWithService();
        waitFor("the key exchange's log", KEYGER_LOG::exists);
        admin("do", "log_fail", "value", "1000");
        admin("do", "message", "text", "CMD[SEND_LOG]");
        waitFor("dropped", () -> !KEYGER_LOG.exists());
        assertTrue(!has("logs", "title", "LOG_KEYGER 101"));
        assertTrue(server.driverState(PHONE).getAsJsonArray("alerts").size() == 0);
        assertTrue(1000 - server.driverState(PHONE).get("logFailures").getAsInt() >= 5);
    }

    private static boolean has(String list, String key, String value) {
        JsonArray a = server.driverState(PHONE).getAsJsonArray(list);
        for (JsonElement e : a) if (value.equals(e.getAsJsonObject().get(key).getAsString())) return true;
        return false;
    }
}
