package com.melnelio;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.melnelio.adapters.AppSettingsAdapter;
import com.melnelio.adapters.ConfigInterfaceAdapter;
import com.melnelio.model.ConfigInterfaceModel;
import com.melnelio.ui_activity.AppSettingsActivity;
import com.melnelio.ui_activity.ConfigInterfaceActivity;
import com.melnelio.ui_activity.info.InfoConfigInterafaceActivity;
import com.melnelio.utils.InterfaceUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ConfigInterfaceActivityTest extends ScreenTestBase {

    static List<Integer> ids(List<ConfigInterfaceModel> buttons) {
        List<Integer> ids = new ArrayList<>();
        for (ConfigInterfaceModel m : buttons) ids.add(m.getId());
        return ids;
    }

    static List<Integer> shown(RecyclerView list) {
        return ids(((ConfigInterfaceAdapter) list.getAdapter()).getData());
    }

    static List<Integer> saved(boolean tiles) {
        return ids(InterfaceUtils.getBtnsDataSorted(RuntimeEnvironment.getApplication(), tiles));
    }

    /** Long-presses the row and moves the finger down by a bit more than a row, as a drag by hand. */
    static void dragDownOneRow(RecyclerView list, int pos) {
        View row = row(list, pos);
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        row.performLongClick();
        for (int i = 1; i <= 4; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, x, y + row.getHeight() * 0.3f * i, 0));
            runFor(200, () -> false);
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y + row.getHeight() * 1.2f, 0));
        runFor(500, () -> false);
    }

    @Test
    public void buttonsMoveBetweenMenusAreReorderedAndSaved() {
        AppSettingsActivity settings = AppSettingsActivityTest.openSettings();
        AppSettingsActivityTest.setting(settings, AppSettingsAdapter.BTN_CONFIG).performClick();
        ConfigInterfaceActivity config = Robolectric.buildActivity(ConfigInterfaceActivity.class,
                nextStarted(settings, ConfigInterfaceActivity.class)).setup().get();
        InfoConfigInterafaceActivity info = Robolectric.buildActivity(InfoConfigInterafaceActivity.class,
                nextStarted(config, InfoConfigInterafaceActivity.class)).setup().get();
        click(info, R.id.close);
        assertTrue(info.isFinishing());

        RecyclerView drawer = config.findViewById(R.id.recyclerView), tiles = config.findViewById(R.id.recyclerView2);
        assertEquals(Arrays.asList(6, 7, 8, 9, 10, 12, 13, 14), shown(drawer));
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), shown(tiles));

        row(tiles, 2).performClick();
        row(drawer, 0).performClick();
        assertEquals(Arrays.asList(7, 8, 9, 10, 12, 13, 14, 2), shown(drawer));
        assertEquals(Arrays.asList(0, 1, 3, 4, 5, 6), shown(tiles));

        dragDownOneRow(drawer, 0);
        assertEquals(Arrays.asList(8, 7, 9, 10, 12, 13, 14, 2), shown(drawer));
        assertEquals(Arrays.asList(7, 8, 9, 10, 12, 13, 14, 2), saved(false));

        click(config, R.id.save);
        assertTrue(config.isFinishing());
        assertEquals(Arrays.asList(8, 7, 9, 10, 12, 13, 14, 2), saved(false));
        assertEquals(Arrays.asList(0, 1, 3, 4, 5, 6), saved(true));
    }
}
