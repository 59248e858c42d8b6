/*
 * Base activity for dialog-style screens that prepares the window before super.onCreate runs. It
 * lets the window show over the lock screen, wakes the display, stops an outside touch from
 * finishing it, picks a dark or light dialog theme from settings, removes the title and makes the
 * background transparent. It also applies the stored font scale, keeps the chosen theme for
 * subclasses, and reapplies the scale on every configuration change.
 */
package com.melnelio.ui_dialog;

import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import com.melnelio.R;
import com.melnelio.db.Settings;
import com.melnelio.log.Log;
import com.melnelio.ui_activity.BaseActivity;

public class BaseDialog extends AppCompatActivity {
    private int currentTheme;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        Log.d("BaseDialog", "onCreate " + getClass().getSimpleName());

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // setFinishOnTouchOutside only exists from Honeycomb, so older versions clear the
        // outside-touch flag instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.setFinishOnTouchOutside(false);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        }

        // 0 - тёмная тема, иначе светлая
        currentTheme = Settings.getInt("BASE_APP_THEME", BaseActivity.THEME_DARK);
        // Any stored value other than THEME_DARK selects the light theme.
        if (currentTheme == BaseActivity.THEME_DARK) {
            setTheme(R.style.AppTheme_Dialog_Dark);
        } else {
            setTheme(R.style.AppTheme_Dialog_Light);
        }

        //убираем заголовок окна
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //прозрачный фон окна
        getWindow().setBackgroundDrawable(new ColorDrawable(0));

        restoreTextScale();

        // The theme and the no-title request come before super.onCreate, because both must be set
        // before content is created.
        super.onCreate(savedInstanceState);
    }

    protected int getCurrentTheme() {
        return currentTheme;
    }

    private void restoreTextScale() {
        Configuration configuration = getResources().getConfiguration();
        // Without a stored value the scale is 1.0, which is unscaled text.
        configuration.fontScale = Settings.getFloat("APP_TEXT_SCALE", 1.0f);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        //noinspection deprecation
        getResources().updateConfiguration(configuration, metrics);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // This replaces the system font scale so that rotation or a system font change keeps the
        // app's own scale.
        newConfig.fontScale = Settings.getFloat("APP_TEXT_SCALE", 1.0f);
        super.onConfigurationChanged(newConfig);
    }
}
