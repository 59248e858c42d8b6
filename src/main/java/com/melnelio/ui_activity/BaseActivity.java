/*
 * Base activity that applies the saved theme and text scale before the superclass creates the
 * activity, and can switch theme from the ambient light sensor. Its state lives in Settings under
 * BASE_APP_THEME_MODE, BASE_APP_THEME, LIGHT_SENSITIVITY and APP_TEXT_SCALE. The chooser dialogs
 * write these keys and call restartActivity, so each change takes effect only when the recreated
 * activity reads them again in onCreate. In sensor mode, onSensorChanged only records the wanted
 * theme while the activity is resumed. A timer then applies it every seven seconds through
 * changeTheme, which restarts only when the theme really differs.
 */
package com.melnelio.ui_activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;

import com.melnelio.R;
import com.melnelio.db.Settings;
import com.melnelio.ui_dialog.SeekDialog;
import com.melnelio.ui_dialog.main_dailogs.ChoiseDialog;

import java.util.Timer;
import java.util.TimerTask;

public class BaseActivity extends AppCompatActivity implements SensorEventListener {

    public static final String IS_SETTINGS = "IS_SETTINGS";
    public static final String WITHOUT_CHANGE_THEME = "WITHOUT_CHANGE_THEME";
    public static final int THEME_DARK = 0, THEME_LIGHT = 1;
    /**
     * Mode values equal their positions in the theme chooser list; choiseThemeDialog relies on
     * this both for the preselected item and for the key lookup.
     */
    public static final int MODE_DAY = 0, MODE_NIGHT = 1, MODE_AUTO_SENSOR = 2;
    public static final float TEXT_SCALE_DEFAULT = 1.0f;
    public static final float TEXT_SCALE_BIG = 1.2f;
    public static final float TEXT_SCALE_VERY_BIG = 1.4f;
    private int currentTheme = THEME_DARK;
    private int currentMode = MODE_NIGHT;
    private SensorManager sensorManager;
    private Sensor lightSensor;
    /**
     * Light threshold: readings at or below it select the dark theme.
     */
    private int sensitivity = 10;
    /**
     * Theme wanted by the latest light reading; only the timer applies it.
     */
    private int sensorTheme;
    /**
     * withoutChangeTheme and isSettings come from the saved instance state: the first stops
     * sensor-driven switching and the second makes restartActivity restart the whole app.
     * isRunning is true only between onResume and onPause.
     */
    private boolean withoutChangeTheme = false, isRunning = false, isSettings = false;
    private Timer timerSensor;

    @Override
    protected void onPause() {
        super.onPause();
        isRunning = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isRunning = true;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            withoutChangeTheme = savedInstanceState.getBoolean(WITHOUT_CHANGE_THEME, false);
            isSettings = savedInstanceState.getBoolean(IS_SETTINGS, false);
        }
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        // The theme is set before super.onCreate so that the activity's views are built with it.
        restoreThemeFromSaved();
        setTextScale(Settings.getFloat("APP_TEXT_SCALE", 1f));
        super.onCreate(savedInstanceState);
    }

    private void restoreThemeFromSaved() {
        this.currentMode = Settings.getInt("BASE_APP_THEME_MODE", MODE_NIGHT);
        // Auto mode without a light sensor falls back to day mode.
        if (currentMode == MODE_AUTO_SENSOR && lightSensor == null)
            this.currentMode = MODE_DAY;

        // Every mode reads the same BASE_APP_THEME key; only the default differs, light for day
        // and dark for night and auto.
        switch (currentMode) {
            case MODE_DAY:
                this.currentTheme = Settings.getInt("BASE_APP_THEME", THEME_LIGHT);
                break;
            case MODE_NIGHT:
                this.currentTheme = Settings.getInt("BASE_APP_THEME", THEME_DARK);
                break;
            case MODE_AUTO_SENSOR:
                sensitivity = Settings.getInt("LIGHT_SENSITIVITY", 10);
                this.currentTheme = Settings.getInt("BASE_APP_THEME", THEME_DARK);
                if (!withoutChangeTheme)
                    startSensorUpdates();
                break;
        }
        if (currentTheme == THEME_DARK)
            setTheme(R.style.AppTheme_Dark);
        else setTheme(R.style.AppTheme_Light);
        // Because sensorTheme starts equal to the applied theme, the timer does nothing until a
        // reading asks for the other theme.
        sensorTheme = currentTheme;
    }

    protected void setTextScale(float val) {
        Configuration configuration = getResources().getConfiguration();
        // Resources are reconfigured only when the scale actually differs.
        if (configuration.fontScale != val) {
            configuration.fontScale = val;
            DisplayMetrics scaleMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(scaleMetrics);
            getResources().updateConfiguration(configuration, scaleMetrics);
        }
    }

    private void changeTheme(int theme) {
        if (currentTheme != theme) {
            currentTheme = theme;
            Settings.setSetting("BASE_APP_THEME", theme);
            restartActivity();
        }
    }

    protected void restartActivity() {
        // In the settings case the process exits after AlarmManager is told to start EnterActivity
        // 100 ms later. Otherwise only this activity is relaunched in a fresh task, from its own
        // intent or from MainActivity if it has none.
        if (isSettings) {
            Intent mStartActivity = new Intent(this, EnterActivity.class);
            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            int mPendingIntentId = 123456;
            PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
            System.exit(0);
        } else {
            Intent intent = getIntent();
            if (intent == null) intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            finish();
            startActivity(intent);
            overridePendingTransition(R.anim.alpha_in, R.anim.alpha_out);
        }
    }

    public int getCurrentTheme() {
        return currentTheme;
    }

    void choiseThemeDialog() {
        int[] keys = new int[]{MODE_DAY, MODE_NIGHT, MODE_AUTO_SENSOR};

        ChoiseDialog.Builder(this)
                .title("Тема приложения")
                .items(lightSensor != null ?
                        new String[]{"Дневная", "Ночная", "Автоматически (Датчик света)"} :
                        new String[]{"Дневная", "Ночная"})
                .selectedItem(currentMode)
                .setOnItemSelectedListener(what -> themeModeChanged(keys[what]))
                .build()
                .show();
    }

    void choiseTextScaleDialog() {
        float cur = Settings.getFloat("APP_TEXT_SCALE", 1f);
        // Maps the stored scale to a list position by exact float match: 1.2 gives 1, 1.4 gives 2,
        // anything else gives 0.
        int curPos = cur == TEXT_SCALE_BIG ? 1 : cur == TEXT_SCALE_VERY_BIG ? 2 : 0;
        float[] scales = new float[]{TEXT_SCALE_DEFAULT, TEXT_SCALE_BIG, TEXT_SCALE_VERY_BIG};
        ChoiseDialog.Builder(this)
                .title("Размер шрифта")
                .items("Обычный", "Большой", "Огромный")
                .selectedItem(curPos)
                .setOnItemSelectedListener(what -> {
                    // The new scale takes effect when setTextScale runs in the restarted
                    // activity's onCreate.
                    Settings.setSetting("APP_TEXT_SCALE", scales[what]);
                    restartActivity();
                })
                .build()
                .show();
    }

    /**
     * The mode is saved at once. Day and night stop sensor updates and switch theme, restarting
     * only on a change. Auto mode first asks for the sensitivity and starts sensor updates once a
     * value is chosen, so the theme changes later, from the timer.
     */
    private void themeModeChanged(int newMode) {
        this.currentMode = newMode;
        Settings.setSetting("BASE_APP_THEME_MODE", currentMode);
        switch (newMode) {
            case MODE_DAY:
                stopSensorUpdates();
                changeTheme(THEME_LIGHT);
                break;
            case MODE_NIGHT:
                stopSensorUpdates();
                changeTheme(THEME_DARK);
                break;
            case MODE_AUTO_SENSOR:
                new SeekDialog().show(this, "Чувствительность сенсора", sensitivity, 100, value -> {
                    // Values below 3 are raised to 3, so 1 becomes 3.
                    sensitivity = value < 3 ? 3 : value;
                    Settings.setSetting("LIGHT_SENSITIVITY", sensitivity);
                    startSensorUpdates();
                });
                break;
        }
    }

    private void startSensorUpdates() {
        if (lightSensor != null) {
            if (timerSensor != null)
                timerSensor.cancel();
            timerSensor = new Timer();
            // After a 7 second delay and then every 7 seconds, the latest sensorTheme is applied
            // on the UI thread.
            timerSensor.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(() -> changeTheme(sensorTheme));
                }
            }, 7000, 7000);
            sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_UI);
        }
    }

    private void stopSensorUpdates() {
        if (timerSensor != null) {
            timerSensor.cancel();
            timerSensor = null;
        }
        try {
            // Failures from unregistering are ignored so that teardown in onDestroy continues.
            sensorManager.unregisterListener(this);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onDestroy() {
        stopSensorUpdates();
        super.onDestroy();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_LIGHT && !withoutChangeTheme) {
            // With sensitivity 10, a reading of 8 selects dark and 25 selects light; readings that
            // arrive while paused are dropped.
            if (isRunning)
                sensorTheme = event.values[0] <= sensitivity ? THEME_DARK : THEME_LIGHT;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change can carry the system font scale, so the stored scale is applied
        // again.
        setTextScale(Settings.getFloat("APP_TEXT_SCALE", 1f));
    }

    public int getCurrentMode() {
        return currentMode;
    }
}
