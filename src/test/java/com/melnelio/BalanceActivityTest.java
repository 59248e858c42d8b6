package com.melnelio;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melnelio.adapters.DrawerMenuAdapter;
import com.melnelio.ui_activity.BalanceActivity;
import com.melnelio.ui_activity.BalanceMonthActivity;
import com.melnelio.ui_activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class BalanceActivityTest extends AppTestBase {

    @Test
    public void balanceShowsTheOperationsOfThePickedDay() {
        BalanceActivity balance = openBalance();
        assertEquals("Баланс: 1500 руб", text(balance.findViewById(R.id.balance)));
        assertEquals("Персональный номер: 101", text(balance.findViewById(R.id.driverId)));
        ListView list = balance.findViewById(R.id.listView);
        waitFor("today's empty list", () -> balance.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(0, list.getAdapter().getCount());

        LocalDate day = LocalDate.now().minusDays(3);
        balance.findViewById(R.id.date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the day's operation", () -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("+405 руб", text(row.findViewById(R.id.balance_money)));
        assertEquals("Заказ", text(row.findViewById(R.id.balance_what)));
        assertEquals(day + " 18:10:00", text(row.findViewById(R.id.balance_date)));
    }

    /** The month's operations, summed by Monday-to-Sunday week, adjacent days of one week in one row. */
    @Test
    public void balanceByWeekSumsTheOperationsOfEachWeek() {
        BalanceActivity balance = openBalance();
        balance.findViewById(R.id.byWeek).performClick();
        BalanceMonthActivity month = Robolectric.buildActivity(BalanceMonthActivity.class,
                nextStarted(balance, BalanceMonthActivity.class)).setup().get();
        RecyclerView list = month.findViewById(R.id.recyclerView);

        TreeMap<LocalDate, int[]> weeks = new TreeMap<>();   // Monday -> refill, by orders, write-off, first, last day
        for (JsonElement e : server.driverState(PHONE).getAsJsonArray("operations")) {
            JsonObject op = e.getAsJsonObject();
            LocalDate at = LocalDate.parse(op.get("dat").getAsString());
            int[] w = weeks.computeIfAbsent(at.with(DayOfWeek.MONDAY), k -> new int[]{0, 0, 0, 99, 0});
            int sum = op.get("sum").getAsInt(), ago = (int) (LocalDate.now().toEpochDay() - at.toEpochDay());
            w[op.get("order").getAsInt() != 0 ? 1 : sum > 0 ? 0 : 2] += sum;
            w[3] = Math.min(w[3], ago);
            w[4] = Math.max(w[4], ago);
        }
        List<String> expected = new ArrayList<>();
        for (int[] w : weeks.values())
            expected.add("с " + LocalDate.now().minusDays(w[4]) + " по " + LocalDate.now().minusDays(w[3])
                    + " " + money(w[1]) + " " + money(w[0]) + " " + money(w[2]) + " " + money(w[0] + w[1] + w[2]));
        waitFor("weeks", () -> list.getAdapter().getItemCount() == expected.size());
        List<String> shown = new ArrayList<>();
        for (int pos = 0; pos < expected.size(); pos++) {
            RecyclerView.ViewHolder h = list.getAdapter().createViewHolder(list, 0);
            list.getAdapter().bindViewHolder(h, pos);
            shown.add(text(h.itemView.findViewById(R.id.week)) + " " + text(h.itemView.findViewById(R.id.byOrders)) + " "
                    + text(h.itemView.findViewById(R.id.refill)) + " " + text(h.itemView.findViewById(R.id.writeOff)) + " "
                    + text(h.itemView.findViewById(R.id.total)));
        }
        assertEquals(expected, shown);
    }

    private static String money(int sum) {
        return (sum > 0 ? "+" : "") + sum + " руб.";
    }

    /** Main screen tile 2 asks for the balance (reply 52), which opens the balance screen. */
    private static BalanceActivity openBalance() {
        MainActivity main = login().get();
        tapMenu(main, 2);
        Intent intent = nextStarted(main, BalanceActivity.class);
        return Robolectric.buildActivity(BalanceActivity.class, intent).setup().get();
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Taps the main screen's tile, or else its drawer row, that carries the menu id. */
    static void tapMenu(MainActivity main, int id) {
        RecyclerView grid = ((ViewGroup) main.findViewById(R.id.drawerLayout)).getChildAt(0).findViewById(R.id.recyclerView);
        for (int pos = 0; pos < grid.getAdapter().getItemCount(); pos++)
            if (grid.getAdapter().getItemId(pos) == id) {
                tapRow(grid, pos);
                return;
            }
        RecyclerView drawer = main.findViewById(R.id.leftDrawer).findViewById(R.id.recyclerView);
        DrawerMenuAdapter adapter = (DrawerMenuAdapter) drawer.getAdapter();
        for (int pos = 0; pos < adapter.getItemCount(); pos++)
            if (adapter.getIdItem(pos) == id) {
                tapRow(drawer, pos);
                return;
            }
        fail("no menu item " + id);
    }

    /** Scrolls the list to the row, lays it out and taps it. */
    static void tapRow(RecyclerView list, int pos) {
        list.scrollToPosition(pos);
        runFor(200, () -> false);
        list.findViewHolderForAdapterPosition(pos).itemView.performClick();
    }
}
