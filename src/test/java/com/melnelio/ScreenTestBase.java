package com.melnelio;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnelio.adapters.DrawerMenuAdapter;
import com.melnelio.ipConfig.MServer;
import com.melnelio.services.ServiceBase;
import com.melnelio.ui_activity.MainActivity;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import dispatch.DispatchServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Helpers for the screens that open from the main screen's menu and answer with the app's dialogs. */
public abstract class ScreenTestBase extends AppTestBase {

    protected ServiceController<ServiceBase> service;

    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    /** Taps the main screen's menu item (grid or drawer) with that id. */
    protected static void menu(MainActivity main, int item) {
        for (RecyclerView r : recyclers(main.getWindow().getDecorView())) {
            RecyclerView.Adapter<?> a = r.getAdapter();
            for (int i = 0; a != null && i < a.getItemCount(); i++)
                if ((a instanceof DrawerMenuAdapter ? ((DrawerMenuAdapter) a).getIdItem(i) : a.getItemId(i)) == item) {
                    row(r, i).performClick();
                    return;
                }
        }
        fail("no menu item " + item);
    }

    /** Taps the menu item and opens the screen it starts. */
    protected static <T extends Activity> T open(MainActivity main, int item, Class<T> screen) {
        menu(main, item);
        return Robolectric.buildActivity(screen, started(screen)).setup().get();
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
        TextView text = dialog().findViewById(id);
        return text == null ? "" : text.getText().toString();
    }

    protected static void dialogClick(int id) {
        dialog().findViewById(id).performClick();
    }

    /** Picks a row of the app's choice dialog and confirms it. */
    protected static void choose(int position) {
        row((RecyclerView) dialog().findViewById(R.id.list), position).performClick();
        dialogClick(R.id.positiveButton);
    }

    /** The next activity the app started, of any kind. */
    protected static Intent started() {
        waitFor("a started activity", () -> shadowOf(app()).peekNextStartedActivity() != null);
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Waits for the app to start the given screen, skipping the others it started before. */
    protected static Intent started(Class<?> screen) {
        Intent[] found = new Intent[1];
        waitFor(screen.getSimpleName(), () -> {
            for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; )
                if (screen.getName().equals(i.getComponent().getClassName())) return (found[0] = i) != null;
            return false;
        });
        return found[0];
    }

    /** The next activity the app started with this action, skipping the others. */
    protected static Intent started(String action) {
        Intent[] found = new Intent[1];
        waitFor(action, () -> {
            for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; )
                if (action.equals(i.getAction())) return (found[0] = i) != null;
            return false;
        });
        return found[0];
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A fresh stand-in (its state as the data file has it), looked up again by the app. */
    protected static void freshServer() throws Exception {
        server.stop();
        server = DispatchServer.start(0, Paths.get("stubs/server/data.json"));
        pointAt(server);
        MServer.SERVER_PORT = 0;
    }

    /** Logs in on a fresh stand-in and creates the background service from the Intent the main screen started it with. */
    protected MainActivity loginWithService() throws Exception {
        freshServer();
        ServiceBase.WorkedData.setAddedOrder(-1);
        MainActivity main = login().get();
        Intent started;
        do started = shadowOf(app()).getNextStartedService();
        while (!ServiceBase.class.getName().equals(started.getComponent().getClassName()));
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
        service = Robolectric.buildService(ServiceBase.class, started).create().startCommand(0, 1);
        return main;
    }

    /** Puts an event into the driver's state at the stand-in and lets the service poll at once. */
    protected static void admin(String... kv) {
        Map<String, String> q = new HashMap<>();
        q.put("phone", PHONE);
        for (int i = 0; i < kv.length; i += 2) q.put(kv[i], kv[i + 1]);
        server.admin(q, null);
        ServiceBase.WorkedData.needUpdateIndeterminately();
    }

    private static List<RecyclerView> recyclers(View v) {
        List<RecyclerView> out = new ArrayList<>();
        if (v instanceof RecyclerView) out.add((RecyclerView) v);
        else if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(recyclers(((ViewGroup) v).getChildAt(i)));
        return out;
    }
}
