package com.melnelio;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.melnelio.check.Check;
import com.melnelio.db.Settings;
import com.melnelio.ipConfig.MServer;
import com.melnelio.services.ServiceBase;
import com.melnelio.ui_activity.BalanceActivity;
import com.melnelio.ui_activity.MainActivity;
import com.melnelio.ui_activity.OpenShiftActivity;
import com.melnelio.ui_activity.OrderBookActivity;
import com.melnelio.ui_activity.SettingsSelectionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen after login, its base service running, on a fresh stand-in each test. */
public class MainActivityTest extends ScreenTestBase {
    private final List<Throwable> offMain = new ArrayList<>();
    private final List<ActivityController<MainActivity>> restarts = new ArrayList<>();
    private MainActivity main;

    @Before
    public void openMainScreen() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> offMain.add(e));
        main = loginWithService();
        waitStatus("Смена закрыта");
    }

    @After
    public void noExceptionsOffTheMainThread() throws Exception {
        restarts.forEach(c -> c.pause().stop().destroy());
        Field imei = Check.class.getDeclaredField("deviceIMEI");
        imei.setAccessible(true);
        imei.set(null, null);
        assertEquals(List.of(), offMain);
    }

    @Test
    public void tilesDrawerHeaderAndStatusCell() {
        assertEquals("[Смена, Перерыв, Баланс, Сообщения, Позвонить, Тепловая карта, Заказы, Маршрут]", titles(R.id.recyclerView));
        assertEquals("[SOS, Книга заказов, Таксометр, Выбор заказов, Геозоны, Сдача, Тема, Топливные карты, Связь с клиентом, "
                + "Обратная связь, Помощь, Настройки SOS, Настройки, Выход]", titles(R.id.leftDrawer));
        assertEquals("Иванов Иван Иванович", text(R.id.drawerName));
        assertEquals("4.8", text(R.id.drawerRate));
        waitFor("driver photo", () -> ((ImageView) main.findViewById(R.id.drawerImg)).getDrawable() instanceof BitmapDrawable);
        click(main, R.id.autopilotStatus);
        assertEquals("Смена закрыта. Чтобы получать заказы, откройте смену.", dialogText(R.id.message));
        runFor(11500, () -> false);   // the screen's 10 s status ping, timed off the main thread
        assertFalse(toasted("Команда не принята!"));
    }

    @Test
    public void shiftOpensWithOptionsAndCloses() {
        menu(main, 0);
        choose(0);   // "Открыть смену"
        OpenShiftActivity shift = Robolectric.buildActivity(OpenShiftActivity.class, started(OpenShiftActivity.class)).setup().get();
        ((ListView) shift.findViewById(R.id.listView)).performItemClick(null, 0, 0);   // Детское кресло
        click(shift, R.id.openShift);
        answer("Открыть");
        waitFor("shift screen closed", shift::isFinishing);
        waitStatus("Свободен");
        assertEquals(1, driver().getAsJsonArray("shiftOptions").get(0).getAsJsonObject().get("v").getAsInt());
        menu(main, 0);
        choose(1);   // "Закрыть смену"
        waitDialog("Ваша смена закрыта, приятного отдыха!");
        assertEquals(-2, driver().get("status").getAsInt());
    }

    @Test
    public void refusedCommandShowsTheRejection() {
        menu(main, 0);
        choose(1);   // "Закрыть смену"
        waitFor("refusal", () -> toasted("У Вас не открыта смена!"));
        admin("do", "status", "value", "0");
        menu(main, 0);
        choose(0);   // "Открыть смену"
        waitDialog("Команда отклонена");
    }

    @Test
    public void noAnswerShowsConnectionError() {
        server.stop();
        menu(main, 2);
        waitFor("connection error", () -> toasted("Ошибка подключения!"));
    }

    @Test
    public void statusChosenFromTheStatusTileIsSent() {
        admin("do", "take", "id", "5001");
        waitStatus("Не прибыл");
        menu(main, -3);
        choose(0);   // "Прибыл"
        waitFor("accepted", () -> toasted("Команда принята. Спасибо!"));
        assertEquals(4, driver().get("status").getAsInt());
    }

    @Test
    public void breakStartsAndEnds() {
        admin("do", "status", "value", "0");
        menu(main, 1);
        choose(0);   // "Открыть перерыв"
        waitDialog("Время Вашего перерыва 60 минут 0 секунд");
        assertEquals(-8, driver().get("status").getAsInt());
        menu(main, 1);
        choose(1);   // "Закрыть перерыв"
        waitDialog("Перерыв завершен.");
        assertEquals(0, driver().get("status").getAsInt());
    }

    @Test
    public void callsTheDispatcherAndSupport() {
        menu(main, 4);
        choose(0);   // "Позвонить логисту"
        assertEquals("tel:+70000000101", started(Intent.ACTION_CALL).getDataString());
        menu(main, 4);
        choose(1);   // "Позвонить в техподдержку"
        assertEquals("tel:+70000000102", started(Intent.ACTION_CALL).getDataString());
    }

    @Test
    public void routeLeadsToTheChosenOrderAddress() {
        menu(main, -2);
        waitDialog("Координаты адреса назначения не определены!");
        takeOrderWithGPS(5001);
        menu(main, -2);
        waitDialog("Московский проспект, 200");
        choose(1);
        Intent route = started("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
        assertEquals("59.85", route.getStringExtra("lat_to"));
        assertEquals("30.322", route.getStringExtra("lon_to"));
    }

    @Test
    public void contactsTheClientByCallOrMessage() {
        menu(main, 14);
        choose(0);   // "Позвонить"
        waitDialog("У Вас нет заказа!");
        admin("do", "take", "id", "5002");
        menu(main, 14);
        choose(0);
        assertEquals("tel:+70000000202", started(Intent.ACTION_CALL).getDataString());
        menu(main, 14);
        choose(1);   // "Отправить сообщение"
        assertEquals("smsto:+70000000202", started(Intent.ACTION_SENDTO).getDataString());
    }

    @Test
    public void balanceOrderBookAndChangeComeFromTheDriversState() {
        menu(main, 2);
        Intent balance = started(BalanceActivity.class);
        assertEquals(1500, balance.getIntExtra("extra_balance", 0));
        assertEquals(101, balance.getIntExtra("extra_driver_id", 0));
        menu(main, 6);
        assertTrue(started(OrderBookActivity.class).getStringExtra("obj").contains("\"sts\":80"));
        menu(main, 10);
        waitDialog("Не найдено записи о сдаче");
    }

    @Test
    public void driverOffTheLineGoesOnLineFromTheStatusCell() {
        admin("do", "status", "value", "-5");
        waitStatus("Не на линии");
        click(main, R.id.autopilotStatus);
        answer("Встать");
        waitFor("accepted", () -> toasted("Команда принята. Спасибо!"));
        assertEquals(0, driver().get("status").getAsInt());
    }

    @Test
    public void sosIsSwitchedOnAndOffFromTheMenu() {
        menu(main, -9);
        answer("Включить");
        waitFor("SOS at the server", () -> driver().get("sosOn").getAsBoolean());
        waitFor("SOS confirmed", () -> ServiceBase.SOSState.getStatus() == 2);
        menu(main, -9);
        assertEquals("Выключение SOS", lastToast());
        waitFor("SOS off at the server", () -> !driver().get("sosOn").getAsBoolean());
        assertEquals(0, ServiceBase.SOSState.getStatus());
    }

    @Test
    public void orderSelectionSettingsAreReadAndSaved() {
        SettingsSelectionActivity sel = open(main, 8, SettingsSelectionActivity.class);
        CheckBox business = sel.findViewById(R.id.selection_busines);
        waitFor("classes", business::isShown);
        Spinner radius = sel.findViewById(R.id.radius);
        assertEquals(2, radius.getSelectedItemPosition());   // 5 км
        assertTrue(((CheckBox) sel.findViewById(R.id.selection_econom)).isChecked());
        assertFalse(business.isChecked());
        business.performClick();
        waitFor("class saved", () -> driver().getAsJsonObject("classes").get("TBDG").getAsInt() == 0);
        radius.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        radius.setSelection(4);
        waitFor("radius saved", () -> driver().get("radius").getAsInt() == 7000);
        click(sel, R.id.disable_hot_orders);
        waitFor("hot orders off", () -> !driver().get("hotOrders").getAsBoolean());
    }

    @Test
    public void themeIsPickedDayThenAutoByTheLightSensor() {
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        menu(main, 12);
        choose(0);   // "Дневная"
        main = restarted();
        assertEquals(1, Settings.getInt("BASE_APP_THEME", 0));
        menu(main, 12);
        choose(2);   // "Автоматически (Датчик света)"
        AlertDialog seek = (AlertDialog) dialog();
        seekBar(seek.getWindow().getDecorView()).setProgress(40);
        seek.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runFor(100, () -> false);
        assertEquals(40, Settings.getInt("LIGHT_SENSITIVITY", 0));
        Sensor light = sensors.getDefaultSensor(Sensor.TYPE_LIGHT);
        waitFor("dark by the sensor", () -> {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(light).setValues(new float[]{5}).build());
            return Settings.getInt("BASE_APP_THEME", 1) == 0;
        });
        restarted();
    }

    @Test
    public void exitKeepingHotOrders() {
        menu(main, -8);
        answer("Оставить");
        assertEquals("Выход, только горящие заказы...", lastToast());
        waitFor("accepted", () -> toasted("Команда принята. Спасибо!"));
        assertEquals("silence", Settings.getString("sound_3", ""));
        assertTrue(driver().get("hotOrders").getAsBoolean());
    }

    @Test
    public void exitLogsOut() {
        menu(main, -8);
        answer("Выход");
        assertTrue(main.isFinishing());
        assertEquals("", Settings.getString("phoneNumber", null));
        assertEquals("", Settings.getString("AES_KEY", null));
        assertTrue(shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> "ACTION_STOP_SERVICE".equals(i.getAction())));
    }

    @Test
    public void toolbarMenuChangesCityLocationModeAndKey() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("000000000000001");   // an admin's phone
        main.invalidateOptionsMenu();
        runFor(300, () -> false);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_change_city_to_msk).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.action_change_city_to_msk, 0);
        assertEquals("Переход на город МСК", lastToast());
        assertTrue(MServer.newInstance().getURL(main).contains("/android/taxi_msk"));
        toolbar.getMenu().performIdentifierAction(R.id.action_debug_loc_mode, 0);
        choose(3);   // "Линейные координаты"
        assertEquals(3, Settings.getInt("DEBUG_LOCATION_MODE", 0));
        toolbar.getMenu().performIdentifierAction(R.id.clear_aes, 0);
        assertEquals("", Settings.getString("AES_KEY", null));
        shadowOf(main).clickMenuItem(android.R.id.home);
        waitFor("drawer open", () -> drawerSettles(true));
    }

    @Test
    public void backClosesTheDrawerThenGoesHome() {
        ((DrawerLayout) main.findViewById(R.id.drawerLayout)).openDrawer(Gravity.LEFT, false);
        main.onBackPressed();
        waitFor("drawer closed", () -> drawerSettles(false));
        main.onBackPressed();
        answer("Да");
        assertTrue(started(Intent.ACTION_MAIN).hasCategory(Intent.CATEGORY_HOME));
        assertFalse(main.isFinishing());
    }

    // ------------------------------------------------------------------ helpers

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void waitStatus(String status) {
        waitFor("status " + status, () -> status.equals(text(R.id.autopilotStatus)));
    }

    /** Runs the drawer's slide as drawing would, then tells whether it ended open (or closed). */
    private boolean drawerSettles(boolean open) {
        DrawerLayout drawer = main.findViewById(R.id.drawerLayout);
        drawer.computeScroll();
        return drawer.isDrawerOpen(Gravity.LEFT) == open;
    }

    /** The titles the tiles (or the drawer rows) show, each laid out in turn. */
    private String titles(int parent) {
        RecyclerView list = main.findViewById(parent).findViewById(R.id.recyclerView);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            TextView title = row(list, i).findViewById(R.id.title);
            if (title != null) out.add(title.getText().toString());
        }
        return out.toString();
    }

    private static void waitDialog(String text) {
        waitFor("dialog " + text, () -> dialog() != null && dialog().isShowing() && Start.text(dialog().getWindow().getDecorView()).contains(text));
    }

    /** Presses the button with that text on the shown message dialog. */
    private static void answer(String button) {
        waitDialog(button);
        dialogClick(dialogText(R.id.positiveButton).equals(button) ? R.id.positiveButton : R.id.negativeButton);
    }

    /** Follows the screen's restart after a theme change. */
    private MainActivity restarted() {
        Intent again = started(MainActivity.class);
        assertTrue(main.isFinishing());
        restarts.add(Robolectric.buildActivity(MainActivity.class, again).setup());
        return restarts.get(restarts.size() - 1).get();
    }

    private static SeekBar seekBar(View view) {
        if (view instanceof SeekBar) return (SeekBar) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SeekBar found = seekBar(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static JsonObject driver() {
        return server.driverState(PHONE);
    }

    /** The driver takes the order and the phone gets a GPS fix. */
    private void takeOrderWithGPS(int id) {
        admin("do", "take", "id", "" + id);
        LocationManager gps = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.93);
        fix.setLongitude(30.33);
        waitFor("GPS fix", () -> {
            fix.setTime(System.currentTimeMillis());
            shadowOf(gps).simulateLocation(fix);
            return ServiceBase.getLatDouble(true) != 0;
        });
    }
}
