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
import com.melnelio.ui_activity.GeozonesActivity;
import com.melnelio.ui_activity.MainActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static com.melnelio.BalanceActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GeozonesActivityTest extends ScreenTestBase {

    private int fixes;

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
        assertEquals("Удалить геозону \"Центр\"?", text(dialog().findViewById(R.id.message)));
        dialog().findViewById(R.id.positiveButton).performClick();
        assertEquals(0, list.getCount());
        assertEquals(0, DBUtils.getSavedGeozones(geo).size());
    }

    /** A zone needs three points and a name that is neither empty nor taken; the name input stays open until then. */
    @Test
    public void zoneNeedsThreePointsAndAFreeName() throws Exception {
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
    private GeozonesActivity openGeozones() throws Exception {
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity main = loginWithService();
        admin("do", "status", "value", "0");
        return open(main, 9, GeozonesActivity.class);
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
        Dialog confirm = dialog();
        confirm.findViewById(R.id.positiveButton).performClick();
        Dialog name = dialog();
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
