package com.melnelio;

import com.melnelio.db.Settings;
import com.melnelio.ui_activity.EnterActivity;
import com.melnelio.ui_activity.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class EnterActivityTest extends AppTestBase {

    @Test
    public void knownDriverLogsInAndOpensMainScreen() {
        EnterActivity activity = enter(PHONE).get();
        nextStarted(activity, MainActivity.class);
        assertEquals("101", Settings.getString("driverId", ""));
        assertTrue(Settings.getString("DSW", "").contains("127.0.0.1:" + server.port()));
        assertEquals("Вход выполнен", lastToast());
    }
}
