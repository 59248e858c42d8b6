package com.melnelio;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melnelio.ui_activity.BalanceActivity;
import com.melnelio.ui_activity.BalanceMonthActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;

public class BalanceActivityTest extends ScreenTestBase {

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
        BalanceMonthActivity month = Robolectric.buildActivity(BalanceMonthActivity.class, started(BalanceMonthActivity.class)).setup().get();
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
            View row = row(list, pos);
            shown.add(text(row.findViewById(R.id.week)) + " " + text(row.findViewById(R.id.byOrders)) + " "
                    + text(row.findViewById(R.id.refill)) + " " + text(row.findViewById(R.id.writeOff)) + " "
                    + text(row.findViewById(R.id.total)));
        }
        assertEquals(expected, shown);
    }

    private static String money(int sum) {
        return (sum > 0 ? "+" : "") + sum + " руб.";
    }

    /** Main screen tile 2 asks for the balance (reply 52), which opens the balance screen. */
    private static BalanceActivity openBalance() {
        return open(login().get(), 2, BalanceActivity.class);
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
