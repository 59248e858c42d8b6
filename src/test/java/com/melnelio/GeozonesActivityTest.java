package com.melnelio;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.melnelio.db.DBUtils;
import com.melnelio.services.ServiceBase;
import com.melnelio.ui_activity.GeozonesActivity;
import com.melnelio.ui_activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import static com.melnelio.BalanceActivityTest.tapMenu;
import static com.melnelio.BalanceActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GeozonesActivityTest extends AppTestBase {

    private ServiceController<ServiceBase> service;
    private int fixes;

    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    @Test
    public void driverOutlinesAZoneByItsCornersSavesAndDeletesIt() throws Exception {
        GeozonesActivity geo = openGeozones();
        ListView list = geo.findViewById(R.id.listView);
        assertEquals(0, list.getCount());
        for (int corner = 1; corner <= 3; corner++) addPoint(geo, 59.90 + corner / 100.0, corner);
        Dialog name = nameDialog(geo);
        type(name, "Центр");
        assertEquals(1, list.getCount());
        assertEquals("Центр", list.getItemAtPosition(0));
        assertEquals("59.91,30.3;59.92,30.3;59.93,30.3", storedPoints());
        assertEquals("Точек новой геозоны: 0", text(geo.findViewById(R.id.pointsCount)));

        shadowOf(list).performItemClick(0);
        assertEquals("Удалить геозону \"Центр\"?", text(ShadowDialog.getLatestDialog().findViewById(R.id.message)));
        ShadowDialog.getLatestDialog().findViewById(R.id.positiveButton).performClick();
        assertEquals(0, list.getCount());
        assertEquals(0, DBUtils.getSavedGeozones(geo).size());
    }

    /** A zone needs three points and a name that is neither empty nor taken; the name input stays open until then. */
    @Test
    public void zoneNeedsThreePointsAndAFreeName() {
        GeozonesActivity geo = openGeozones();
        click(geo, R.id.save);
        assertEquals("Добавьте не менее трёх точек", lastToast());
        for (int corner = 1; corner <= 3; corner++) addPoint(geo, 59.90 + corner / 100.0, corner);
        type(nameDialog(geo), "Центр");
        for (int corner = 1; corner <= 3; corner++) addPoint(geo, 59.80 + corner / 100.0, corner);
        Dialog name = nameDialog(geo);
        type(name, "  ");
        assertEquals("Введите название геозоны", lastToast());
        type(name, "Центр");
        assertEquals("Геозона с таким названием уже есть", lastToast());
        assertTrue(name.isShowing());
        type(name, "Юг");
        assertTrue(!name.isShowing());
        assertEquals(2, ((ListView) geo.findViewById(R.id.listView)).getCount());
    }

    /** Menu item 9 opens the zones of a driver on line, whose phone reports its place. */
    private GeozonesActivity openGeozones() {
        Map<String, String> q = new HashMap<>();
        q.put("phone", PHONE);
        q.put("do", "status");
        q.put("value", "0");
        server.admin(q, null);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity main = login().get();
        service = Robolectric.buildService(ServiceBase.class).create().startCommand(0, 1);
        tapMenu(main, 9);
        return Robolectric.buildActivity(GeozonesActivity.class, nextStarted(main, GeozonesActivity.class)).setup().get();
    }

    /** The GPS reports the place; "add point" is tapped once a fix has reached the app. */
    private void addPoint(GeozonesActivity geo, double lat, int count) {
        waitFor("point " + count, () -> {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(lat);
            fix.setLongitude(30.30);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(++fixes * 10_000_000_000L);
            shadowOf(locationManager()).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idle();
            click(geo, R.id.addPoint);
            return text(geo.findViewById(R.id.pointsCount)).equals("Точек новой геозоны: " + count);
        });
    }

    /** Save, confirm the zone, and get the name input. */
    private static Dialog nameDialog(GeozonesActivity geo) {
        click(geo, R.id.save);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.positiveButton).performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        assertTrue(name != confirm && name.findViewById(R.id.editText) != null);
        return name;
    }

    private static void type(Dialog name, String text) {
        ((EditText) name.findViewById(R.id.editText)).setText(text);
        name.findViewById(R.id.positiveButton).performClick();
    }

    private static String storedPoints() throws Exception {
        Field db = DBUtils.class.getDeclaredField("DB");
        db.setAccessible(true);
        try (Cursor c = ((SQLiteDatabase) db.get(null)).rawQuery("SELECT POINTS FROM GEOZONES", null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }
}
