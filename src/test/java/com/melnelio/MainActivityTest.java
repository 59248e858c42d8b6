package com.melnelio;

import android.Manifest;
import android.app.Dialog;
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
import com.melnelio.ui_dialog.ConfirmOrderDialog;
import com.melnelio.utils.InterfaceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import dispatch.DispatchServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

/** The main screen after login, with the base service the screen starts and a fresh stand-in each test. */
public class MainActivityTest extends AppTestBase {
    private final List<Throwable> offMain = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private ServiceController<ServiceBase> service;
    private MainActivity main;

    @Before
    public void openMainScreen() throws Exception {
        int port = server.port();
        server.stop();
        server = DispatchServer.start(port, Paths.get("stubs/server/data.json"));
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> offMain.add(e));
        controller = login();
        main = controller.get();
        service = Robolectric.buildService(ServiceBase.class, shadowOf(getApplication()).getNextStartedService()).create();
        waitStatus("Смена закрыта");
    }

    @After
    public void closeMainScreen() throws Exception {
        if (service != null) service.destroy();
        if (controller != null) controller.pause().stop().destroy();
        Field imei = Check.class.getDeclaredField("deviceIMEI");
        imei.setAccessible(true);
        imei.set(null, null);
        assertEquals("exceptions off the main thread", List.of(), offMain);
    }

    @Test
    public void tilesDrawerHeaderAndStatusCell() {
        assertEquals("Статус, Смена, Перерыв, Баланс, Сообщения, Позвонить, Тепловая карта, Заказы, Маршрут", titles(true));
        assertEquals("SOS, Книга заказов, Таксометр, Выбор заказов, Геозоны, Сдача, Тема, Топливные карты, Связь с клиентом, "
                + "Обратная связь, Помощь, Настройки SOS, Настройки, Выход", titles(false));
        assertEquals("Иванов Иван Иванович", text(R.id.drawerName));
        assertEquals("4.8", text(R.id.drawerRate));
        waitFor("driver photo", () -> ((ImageView) main.findViewById(R.id.drawerImg)).getDrawable() instanceof BitmapDrawable);
        click(main, R.id.autopilotStatus);
        assertTrue(dialogText(), dialogText().contains("Смена закрыта. Чтобы получать заказы, откройте смену."));
        runFor(11500, () -> false);   // the screen's 10 s status ping runs off the main thread
        assertFalse("Команда не принята!".equals(lastToast()));
    }

    @Test
    public void shiftOpensWithOptionsAndCloses() {
        tile(0);
        choose("Открыть смену");
        Intent open = nextStarted(main, OpenShiftActivity.class);
        OpenShiftActivity shift = Robolectric.buildActivity(OpenShiftActivity.class, open).setup().get();
        ListView options = shift.findViewById(R.id.listView);
        options.performItemClick(null, 0, 0);   // Детское кресло
        click(shift, R.id.openShift);
        answer("Открыть");
        waitFor("shift screen closed", shift::isFinishing);
        waitStatus("Свободен");
        assertEquals(1, driver().getAsJsonArray("shiftOptions").get(0).getAsJsonObject().get("v").getAsInt());
        tile(0);
        choose("Закрыть смену");
        waitDialog("Ваша смена закрыта, приятного отдыха!");
        assertEquals(-2, driver().get("status").getAsInt());
    }

    @Test
    public void refusedCommandShowsTheRejection() {
        tile(0);
        choose("Закрыть смену");
        waitFor("refusal", () -> "У Вас не открыта смена!".equals(lastToast()));
        setStatus(0);
        tile(0);
        choose("Открыть смену");
        waitDialog("Команда отклонена");
    }

    @Test
    public void noAnswerShowsConnectionError() {
        server.stop();
        tile(2);
        waitFor("connection error", () -> "Ошибка подключения!".equals(lastToast()));
    }

    @Test
    public void statusChosenFromTheStatusTileIsSent() {
        takeOrder(5001);
        waitStatus("Не прибыл");
        tile(-3);
        choose("Прибыл");
        waitFor("accepted", () -> "Команда принята. Спасибо!".equals(lastToast()));
        assertEquals(4, driver().get("status").getAsInt());
    }

    @Test
    public void breakStartsAndEnds() {
        setStatus(0);
        tile(1);
        choose("Открыть перерыв");
        waitDialog("Время Вашего перерыва 60 минут 0 секунд");
        assertEquals(-8, driver().get("status").getAsInt());
        tile(1);
        choose("Закрыть перерыв");
        waitDialog("Перерыв завершен.");
        assertEquals(0, driver().get("status").getAsInt());
    }

    @Test
    public void callsTheDispatcherAndSupport() {
        tile(4);
        choose("Позвонить логисту");
        assertEquals("tel:+70000000101", started(Intent.ACTION_CALL).getDataString());
        tile(4);
        choose("Позвонить в техподдержку");
        assertEquals("tel:+70000000102", started(Intent.ACTION_CALL).getDataString());
    }

    @Test
    public void routeLeadsToTheChosenOrderAddress() {
        tile(-2);
        waitDialog("Координаты адреса назначения не определены!");
        takeOrder(5001);
        tile(-2);
        choose("Московский проспект, 200");
        Intent route = started("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
        assertEquals("59.85", route.getStringExtra("lat_to"));
        assertEquals("30.322", route.getStringExtra("lon_to"));
    }

    @Test
    public void contactsTheClientByCallOrMessage() {
        row(14);
        choose("Позвонить");
        waitDialog("У Вас нет заказа!");
        takeOrder(5002);
        row(14);
        choose("Позвонить");
        assertEquals("tel:+70000000202", started(Intent.ACTION_CALL).getDataString());
        row(14);
        choose("Отправить сообщение");
        assertEquals("smsto:+70000000202", started(Intent.ACTION_SENDTO).getDataString());
    }

    @Test
    public void balanceOrderBookAndChangeComeFromTheDriversState() {
        tile(2);
        Intent balance = nextStarted(main, BalanceActivity.class);
        assertEquals(1500, balance.getIntExtra("extra_balance", 0));
        assertEquals(101, balance.getIntExtra("extra_driver_id", 0));
        row(6);
        assertTrue(nextStarted(main, OrderBookActivity.class).getStringExtra("obj").contains("\"sts\":80"));
        row(10);
        waitDialog("Не найдено записи о сдаче");
    }

    @Test
    public void driverOffTheLineGoesOnLineFromTheStatusCell() {
        setStatus(-5);
        waitStatus("Не на линии");
        click(main, R.id.autopilotStatus);
        answer("Встать");
        waitFor("accepted", () -> "Команда принята. Спасибо!".equals(lastToast()));
        assertEquals(0, driver().get("status").getAsInt());
    }

    @Test
    public void sosIsSwitchedOnAndOffFromTheMenu() {
        row(-9);
        answer("Включить");
        waitFor("SOS at the server", () -> driver().get("sosOn").getAsBoolean());
        waitFor("SOS confirmed", () -> ServiceBase.SOSState.getStatus() == 2);
        row(-9);
        assertEquals("Выключение SOS", lastToast());
        waitFor("SOS off at the server", () -> !driver().get("sosOn").getAsBoolean());
        assertEquals(0, ServiceBase.SOSState.getStatus());
    }

    @Test
    public void orderSelectionSettingsAreReadAndSaved() {
        row(8);
        SettingsSelectionActivity sel = Robolectric.buildActivity(SettingsSelectionActivity.class,
                nextStarted(main, SettingsSelectionActivity.class)).setup().get();
        CheckBox business = sel.findViewById(R.id.selection_busines);
        waitFor("classes", () -> business.isShown());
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
        SensorManager sensors = (SensorManager) getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        row(12);
        choose("Дневная");
        restarted();
        assertEquals(1, Settings.getInt("BASE_APP_THEME", 0));
        row(12);
        choose("Автоматически (Датчик света)");
        Dialog seek = ShadowDialog.getLatestDialog();
        seekBar(seek.getWindow().getDecorView()).setProgress(40);
        ((android.app.AlertDialog) seek).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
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
        row(-8);
        answer("Оставить");
        assertEquals("Выход, только горящие заказы...", lastToast());
        waitFor("accepted", () -> "Команда принята. Спасибо!".equals(lastToast()));
        assertEquals("silence", Settings.getString("sound_3", ""));
        assertTrue(driver().get("hotOrders").getAsBoolean());
    }

    @Test
    public void exitLogsOut() {
        row(-8);
        answer("Выход");
        assertTrue(main.isFinishing());
        assertEquals("", Settings.getString("phoneNumber", null));
        assertEquals("", Settings.getString("AES_KEY", null));
        assertTrue(shadowOf(getApplication()).getBroadcastIntents().stream().anyMatch(i -> "ACTION_STOP_SERVICE".equals(i.getAction())));
    }

    @Test
    public void toolbarMenuChangesCityLocationModeAndKey() {
        shadowOf(getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("000000000000001");
        main.invalidateOptionsMenu();
        runFor(300, () -> false);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_change_city_to_msk).isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.action_change_city_to_msk, 0);
        assertEquals("Переход на город МСК", lastToast());
        assertTrue(MServer.newInstance().getURL(main).contains("/android/taxi_msk"));
        toolbar.getMenu().performIdentifierAction(R.id.action_debug_loc_mode, 0);
        choose("Линейные координаты");
        assertEquals(3, Settings.getInt("DEBUG_LOCATION_MODE", 0));
        toolbar.getMenu().performIdentifierAction(R.id.clear_aes, 0);
        assertEquals("", Settings.getString("AES_KEY", null));
        shadowOf(main).clickMenuItem(android.R.id.home);
        assertTrue(((DrawerLayout) main.findViewById(R.id.drawerLayout)).isDrawerOpen(Gravity.LEFT));
    }

    @Test
    public void backClosesTheDrawerThenGoesHome() {
        ((DrawerLayout) main.findViewById(R.id.drawerLayout)).openDrawer(Gravity.LEFT);
        main.onBackPressed();
        assertFalse(((DrawerLayout) main.findViewById(R.id.drawerLayout)).isDrawerOpen(Gravity.LEFT));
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

    private String titles(boolean tiles) {
        List<String> out = new ArrayList<>();
        InterfaceUtils.getBtnsForMenu(main, tiles).forEach(b -> out.add(InterfaceUtils.getTitle(b.getId(), true)));
        return String.join(", ", out);
    }

    /** Clicks the tile (or drawer row) of the given menu id, as laid out on the screen. */
    private void tile(int id) {
        clickItem(main.findViewById(R.id.recyclerView), id, true);
    }

    private void row(int id) {
        clickItem(main.findViewById(R.id.leftDrawer).findViewById(R.id.recyclerView), id, false);
    }

    private void clickItem(RecyclerView list, int id, boolean tiles) {
        int pos = 0;
        while (InterfaceUtils.getBtnsForMenu(main, tiles).get(pos).getId() != id) pos++;
        int at = pos;
        list.scrollToPosition(at);
        waitFor("menu item " + id, () -> list.findViewHolderForAdapterPosition(at) != null);
        String title = InterfaceUtils.getTitle(id, true);
        TextView shown = list.findViewHolderForAdapterPosition(at).itemView.findViewById(R.id.title);
        if (id != -3) assertEquals(title, shown.getText().toString().split("\\$")[0]);
        list.findViewHolderForAdapterPosition(at).itemView.performClick();
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : Start.text(d.getWindow().getDecorView());
    }

    private static void waitDialog(String text) {
        waitFor("dialog " + text, () -> dialogText().contains(text));
    }

    /** Picks an item of the shown choice dialog and confirms it. */
    private static void choose(String item) {
        waitDialog(item);
        Dialog d = ShadowDialog.getLatestDialog();
        RecyclerView list = d.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.text)).getText().toString().equals(item))
                list.getChildAt(i).performClick();
        d.findViewById(R.id.positiveButton).performClick();
    }

    /** Presses the button with the given text on the shown message dialog. */
    private static void answer(String button) {
        waitDialog(button);
        Dialog d = ShadowDialog.getLatestDialog();
        for (int id : new int[]{R.id.positiveButton, R.id.negativeButton})
            if (((TextView) d.findViewById(id)).getText().toString().equals(button)) d.findViewById(id).performClick();
    }

    private Intent started(String action) {
        waitFor(action, () -> {
            Intent next = shadowOf(main).peekNextStartedActivity();
            return next != null && action.equals(next.getAction());
        });
        return shadowOf(main).getNextStartedActivity();
    }

    /** Follows the screen's restart after a theme change. */
    private void restarted() {
        Intent again = nextStarted(main, MainActivity.class);
        assertTrue(main.isFinishing());
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class, again).setup();
        main = controller.get();
    }

    private static SeekBar seekBar(View view) {
        if (view instanceof SeekBar) return (SeekBar) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SeekBar found = seekBar(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private JsonObject driver() {
        return server.driverState(PHONE);
    }

    private void setStatus(int status) {
        server.admin(Map.of("do", "status", "phone", PHONE, "value", "" + status), null);
    }

    /** With a GPS fix, the dispatcher offers the order and the driver takes it in the offer dialog. */
    private void takeOrder(int id) {
        setStatus(0);
        LocationManager gps = (LocationManager) getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.93);
        fix.setLongitude(30.33);
        waitFor("GPS fix", () -> {
            fix.setTime(System.currentTimeMillis());
            shadowOf(gps).simulateLocation(fix);
            return ServiceBase.getLatDouble(true) != 0;
        });
        server.admin(Map.of("do", "offer", "phone", PHONE, "id", "" + id), null);
        ConfirmOrderDialog offer = Robolectric.buildActivity(ConfirmOrderDialog.class, nextStarted(main, ConfirmOrderDialog.class)).setup().get();
        ((ListView) offer.findViewById(R.id.dialogMessListView)).performItemClick(null, 0, 0);
        answer("Выбрать");
        waitFor("order taken", () -> driver().has("order"));
    }
}
