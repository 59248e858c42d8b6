package com.melnelio;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melnelio.adapters.AppSettingsAdapter;
import com.melnelio.db.Settings;
import com.melnelio.ui_activity.AppSettingsActivity;
import com.melnelio.ui_activity.AppSettingsSelectSoundActivity;
import com.melnelio.ui_activity.EnterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppSettingsActivityTest extends ScreenTestBase {

    /** The settings row with the adapter id, laid out. */
    static View setting(AppSettingsActivity settings, int id) {
        RecyclerView list = settings.findViewById(R.id.recyclerView);
        AppSettingsAdapter adapter = (AppSettingsAdapter) list.getAdapter();
        int pos = 0;
        while (adapter.getIdForPosition(pos) != id) pos++;
        return row(list, pos);
    }

    static String subtitle(AppSettingsActivity settings, int id) {
        return ((TextView) setting(settings, id).findViewById(R.id.subtitle)).getText().toString();
    }

    static AppSettingsActivity openSettings() {
        return open(login().get(), -5, AppSettingsActivity.class);
    }

    @Test
    public void soundOfAnEventIsChosenPlayedAndGivenAVolume() {
        AppSettingsActivity settings = openSettings();
        setting(settings, AppSettingsAdapter.SOUND_SMS).performClick();
        Intent intent = nextStarted(settings, AppSettingsSelectSoundActivity.class);
        assertEquals(AppSettingsSelectSoundActivity.TYPE_SOUNDS_CLOSE_SHIFT_SMS, intent.getIntExtra(AppSettingsSelectSoundActivity.EXTRA_TYPE, -1));
        AppSettingsSelectSoundActivity sound = Robolectric.buildActivity(AppSettingsSelectSoundActivity.class, intent).setup().get();

        shadowOf((ListView) sound.findViewById(R.id.list)).performItemClick(1);
        assertEquals("s_3", Settings.getString("sound_3", ""));
        SoundPool pool = ReflectionHelpers.getField(sound, "soundPool");
        shadowOf(pool).notifyResourceLoaded(R.raw.s_3, true);
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.s_3));

        click(sound, R.id.radio4);
        assertEquals(80, Settings.getInt("sound_3_vol", 0));
        click(sound, R.id.back);
        assertTrue(sound.isFinishing());
        AppSettingsActivity again = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        assertEquals("Сообщение 2, Громкость 80%", subtitle(again, AppSettingsAdapter.SOUND_SMS));
    }

    @Test
    public void messageDialogRouteAppAndInspectionSoundAreChosen() {
        AppSettingsActivity settings = openSettings();
        setting(settings, AppSettingsAdapter.NEW_MESS_DIALOG).performClick();
        choose(0);
        assertTrue(Settings.getBoolean("NEW_MESS_DIALOG_ENABLED", false));
        assertEquals("Включен", subtitle(settings, AppSettingsAdapter.NEW_MESS_DIALOG));

        setting(settings, AppSettingsAdapter.APP_FOR_ROUTE).performClick();
        choose(3);
        assertEquals("route_with_google", Settings.getString("ROUTE_WITH", ""));
        assertEquals("Google Карты", subtitle(settings, AppSettingsAdapter.APP_FOR_ROUTE));

        setting(settings, AppSettingsAdapter.SOUND_NEED_INSPECTION).performClick();
        choose(1);
        assertFalse(Settings.getBoolean("SOUND_NEED_INSPECTION", true));
        assertEquals("Выключен", subtitle(settings, AppSettingsAdapter.SOUND_NEED_INSPECTION));
    }

    /** The app restarts by an alarm to its launcher and the end of its process, which is caught here. */
    @Test
    public void textSizeIsStoredAndTheAppRestarts() {
        AppSettingsActivity settings = openSettings();
        setting(settings, AppSettingsAdapter.APP_FONT_SIZE).performClick();
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            assertThrows(SecurityException.class, () -> choose(1));
        } finally {
            System.setSecurityManager(before);
        }
        assertEquals(1.2f, Settings.getFloat("APP_TEXT_SCALE", 1f), 0f);
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(EnterActivity.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        Activity restarted = Robolectric.buildActivity(EnterActivity.class).setup().get();
        assertEquals(1.2f, restarted.getResources().getConfiguration().fontScale, 0f);
    }
}
