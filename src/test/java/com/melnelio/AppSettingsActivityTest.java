package com.melnelio;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.melnelio.adapters.AppSettingsAdapter;
import com.melnelio.adapters.DrawerMenuAdapter;
import com.melnelio.db.Settings;
import com.melnelio.ui_activity.AppSettingsActivity;
import com.melnelio.ui_activity.AppSettingsSelectSoundActivity;
import com.melnelio.ui_activity.EnterActivity;
import com.melnelio.ui_activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.security.Permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppSettingsActivityTest extends AppTestBase {

    /** Taps the drawer row of the main screen that carries the menu id; returns the screen it opens. */
    static Intent openMenu(MainActivity main, int id, Class<?> screen) {
        RecyclerView drawer = main.findViewById(R.id.leftDrawer).findViewById(R.id.recyclerView);
        DrawerMenuAdapter adapter = (DrawerMenuAdapter) drawer.getAdapter();
        for (int pos = 0; pos < adapter.getItemCount(); pos++)
            if (adapter.getIdItem(pos) == id) clickRow(drawer, pos);
        return nextStarted(main, screen);
    }

    /** Scrolls the list to the row, lays it out and taps it. */
    static void clickRow(RecyclerView list, int pos) {
        list.scrollToPosition(pos);
        runFor(200, () -> false);
        list.findViewHolderForAdapterPosition(pos).itemView.performClick();
    }

    /** Opens the settings row with the adapter id. */
    static void clickSetting(AppSettingsActivity settings, int id) {
        RecyclerView list = settings.findViewById(R.id.recyclerView);
        AppSettingsAdapter adapter = (AppSettingsAdapter) list.getAdapter();
        for (int pos = 0; pos < adapter.getItemCount(); pos++)
            if (adapter.getIdForPosition(pos) == id) clickRow(list, pos);
    }

    /** Picks the item of the chooser dialog now shown and confirms it. */
    static void choose(int item) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        clickRow(dialog.findViewById(R.id.list), item);
        dialog.findViewById(R.id.positiveButton).performClick();
    }

    static String subtitle(AppSettingsActivity settings, int id) {
        RecyclerView list = settings.findViewById(R.id.recyclerView);
        AppSettingsAdapter adapter = (AppSettingsAdapter) list.getAdapter();
        int pos = 0;
        while (adapter.getIdForPosition(pos) != id) pos++;
        list.scrollToPosition(pos);
        runFor(200, () -> false);
        return ((TextView) list.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.subtitle)).getText().toString();
    }

    static ActivityController<AppSettingsActivity> openSettings() {
        MainActivity main = login().get();
        return Robolectric.buildActivity(AppSettingsActivity.class, openMenu(main, -5, AppSettingsActivity.class)).setup();
    }

    @Test
    public void soundOfAnEventIsChosenPlayedAndGivenAVolume() {
        ActivityController<AppSettingsActivity> controller = openSettings();
        AppSettingsActivity settings = controller.get();
        clickSetting(settings, AppSettingsAdapter.SOUND_SMS);
        Intent intent = nextStarted(settings, AppSettingsSelectSoundActivity.class);
        controller.pause().stop();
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

        controller.restart().resume();
        assertEquals("Сообщение 2, Громкость 80%", subtitle(settings, AppSettingsAdapter.SOUND_SMS));
    }

    @Test
    public void messageDialogRouteAppAndInspectionSoundAreChosen() {
        AppSettingsActivity settings = openSettings().get();
        clickSetting(settings, AppSettingsAdapter.NEW_MESS_DIALOG);
        choose(0);
        assertTrue(Settings.getBoolean("NEW_MESS_DIALOG_ENABLED", false));
        assertEquals("Включен", subtitle(settings, AppSettingsAdapter.NEW_MESS_DIALOG));

        clickSetting(settings, AppSettingsAdapter.APP_FOR_ROUTE);
        choose(3);
        assertEquals("route_with_google", Settings.getString("ROUTE_WITH", ""));
        assertEquals("Google Карты", subtitle(settings, AppSettingsAdapter.APP_FOR_ROUTE));

        clickSetting(settings, AppSettingsAdapter.SOUND_NEED_INSPECTION);
        choose(1);
        assertFalse(Settings.getBoolean("SOUND_NEED_INSPECTION", true));
        assertEquals("Выключен", subtitle(settings, AppSettingsAdapter.SOUND_NEED_INSPECTION));
    }

    /** The app restarts by an alarm to its launcher and the end of its process, which is caught here. */
    @Test
    public void textSizeIsStoredAndTheAppRestarts() {
        AppSettingsActivity settings = openSettings().get();
        clickSetting(settings, AppSettingsAdapter.APP_FONT_SIZE);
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
