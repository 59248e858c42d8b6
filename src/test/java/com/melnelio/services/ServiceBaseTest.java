package com.melnelio.services;

import android.content.Intent;
import android.widget.TextView;

import com.melnelio.AppTestBase;
import com.melnelio.R;
import com.melnelio.ui_activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ServiceBaseTest extends AppTestBase {

    private ServiceController<ServiceBase> service;

    /** Logs in; the main screen starts ServiceBase, which is created here from the Intent it started. */
    private MainActivity start() {
        MainActivity main = login().get();
        Intent started;
        do started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!ServiceBase.class.getName().equals(started.getComponent().getClassName()));
        service = Robolectric.buildService(ServiceBase.class, started).create().startCommand(0, 1);
        return main;
    }

    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    private static void admin(String... kv) {
        Map<String, String> q = new HashMap<>();
        q.put("phone", PHONE);
        for (int i = 0; i < kv.length; i += 2) q.put(kv[i], kv[i + 1]);
        server.admin(q, null);
    }

    @Test
    public void statusCarClassAndFrequencyFollowTheServer() {
        ServiceBase.WorkedData.setCurrTypeAuto(-1);
        MainActivity main = start();
        admin("do", "status", "value", "0");
        ServiceBase.WorkedData.needUpdateIndeterminately();
        TextView status = main.findViewById(R.id.autopilotStatus);
        waitFor("status shown", () -> "Свободен".equals(status.getText().toString()));
        assertEquals(9, ServiceBase.WorkedData.getCurrTypeAuto());
        assertEquals(10, ServiceBase.WorkedData.getFrequencyRequests());
    }
}
