package com.melnelio.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.melnelio.db.Settings;
import com.melnelio.utils.MTextUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps ServiceBase running while a driver is logged in: once a minute it starts ServiceBase
 * again if it has stopped. After logout (empty "phoneNumber") it stops itself.
 */
public class ServiceMonitor extends Service {

    private static final long CHECK_PERIOD_MS = 60000;

    public static boolean isRunning = false;

    private Timer timer;

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (MTextUtils.isEmpty(Settings.getString("phoneNumber", ""))) {
                    stopSelf();
                } else if (!ServiceBase.isRunning()) {
                    startService(new Intent(ServiceMonitor.this, ServiceBase.class));
                }
            }
        }, CHECK_PERIOD_MS, CHECK_PERIOD_MS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isRunning = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
