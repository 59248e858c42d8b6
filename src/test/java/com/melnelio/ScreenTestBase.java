package com.melnelio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnelio.adapters.DrawerMenuAdapter;
import com.melnelio.ui_activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.fail;

/** Helpers for the screens that open from the main screen's menu and answer with the app's dialogs. */
public abstract class ScreenTestBase extends AppTestBase {

    /** Taps the main screen's menu item (grid or drawer) with that id and opens the screen it starts. */
    protected static <T extends Activity> T open(MainActivity main, int item, Class<T> screen) {
        for (RecyclerView r : recyclers(main.getWindow().getDecorView())) {
            RecyclerView.Adapter<?> a = r.getAdapter();
            for (int i = 0; a != null && i < a.getItemCount(); i++)
                if ((a instanceof DrawerMenuAdapter ? ((DrawerMenuAdapter) a).getIdItem(i) : a.getItemId(i)) == item) {
                    row(r, i).performClick();
                    return Robolectric.buildActivity(screen, nextStarted(main, screen)).setup().get();
                }
        }
        fail("no menu item " + item);
        return null;
    }

    /** The view of a list row, laid out first. */
    protected static View row(RecyclerView r, int position) {
        r.scrollToPosition(position);
        r.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        r.layout(0, 0, r.getMeasuredWidth(), r.getMeasuredHeight());
        return r.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static String dialogText(int id) {
        return ((TextView) dialog().findViewById(id)).getText().toString();
    }

    protected static void dialogClick(int id) {
        dialog().findViewById(id).performClick();
    }

    /** Picks a row of the app's choice dialog and confirms it. */
    protected static void choose(int position) {
        row((RecyclerView) dialog().findViewById(R.id.list), position).performClick();
        dialogClick(R.id.positiveButton);
    }

    /** The next activity the screen started, of any kind. */
    protected static Intent started(Activity activity) {
        waitFor("a started activity", () -> org.robolectric.Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        return org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
    }

    private static List<RecyclerView> recyclers(View v) {
        List<RecyclerView> out = new ArrayList<>();
        if (v instanceof RecyclerView) out.add((RecyclerView) v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(recyclers(((ViewGroup) v).getChildAt(i)));
        return out;
    }
}
