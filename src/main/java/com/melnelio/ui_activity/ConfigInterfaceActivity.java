/*
 * Lets the user arrange interface buttons between two lists, a drawer list and a base list, each a
 * RecyclerView with its own ConfigInterfaceAdapter and ItemTouchHelper. Tapping an unlocked item
 * moves it to the other list through InterfaceUtils.changeBtnParent, and both adapters are then
 * refreshed because the item leaves one list and joins the other. Dragging a handle reorders items
 * within one list. Save collects both adapters' current items, drawer first, then base, and passes
 * them to InterfaceUtils.changeBtnLocationParent before closing.
 */
package com.melnelio.ui_activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import com.melnelio.R;
import com.melnelio.adapters.ConfigInterfaceAdapter;
import com.melnelio.db.Settings;
import com.melnelio.dynamic_recyclerview.SimpleItemTouchHelperCallback;
import com.melnelio.model.ConfigInterfaceModel;
import com.melnelio.ui_activity.info.InfoConfigInterafaceActivity;
import com.melnelio.utils.InterfaceUtils;

import java.util.ArrayList;
import java.util.List;

public class ConfigInterfaceActivity extends BaseActivity {
    /**
     * Both adapters are fields because each list's click handler must refresh both lists after a
     * move.
     */
    ConfigInterfaceAdapter drawerAdapter, baseAdapter;
    /**
     * Kept as fields so the drag lambdas, created before the helpers exist, can read them when a
     * drag actually starts, by which time onCreate has assigned them.
     */
    ItemTouchHelper mItemTouchHelper, mItemTouchHelper2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_interface);

        // recyclerView btn drawer
        final RecyclerView drawerRecycler = (RecyclerView) findViewById(R.id.recyclerView);
        drawerRecycler.setLayoutManager(new LinearLayoutManager(this));
        drawerAdapter = new ConfigInterfaceAdapter(this,
                                                   false,
                                                   v -> {
                                                       // The tapped row's adapter position is turned into a
                                                       // button id, and locked ids are ignored so they stay
                                                       // where they are.
                                                       int id = drawerAdapter.getIdItem(drawerRecycler.getChildAdapterPosition(v));
                                                       if (!InterfaceUtils.isLocked(id)) {
                                                           // The flag is true for taps from the drawer list and
                                                           // false for taps from the base list.
                                                           InterfaceUtils.changeBtnParent(this, id, true);
                                                           drawerAdapter.update();
                                                           baseAdapter.update();
                                                       }
                                                   },
                                                   holder -> {
                                                       mItemTouchHelper.startDrag(holder);
                                                   });
        drawerRecycler.setAdapter(drawerAdapter);
        // Each list gets its own callback and helper built on its own adapter, so a drag reorders
        // items only within that list.
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(drawerAdapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(drawerRecycler);

        // recyclerView btn base
        final RecyclerView baseRecycler = (RecyclerView) findViewById(R.id.recyclerView2);
        baseRecycler.setLayoutManager(new LinearLayoutManager(this));
        // The second constructor argument is true here and false for the drawer adapter, which is
        // what tells the two adapters apart.
        baseAdapter = new ConfigInterfaceAdapter(this,
                                                 true,
                                                 v -> {
                                                     int id = baseAdapter.getIdItem(baseRecycler.getChildAdapterPosition(v));
                                                     if (!InterfaceUtils.isLocked(id)) {
                                                         InterfaceUtils.changeBtnParent(this, id, false);
                                                         drawerAdapter.update();
                                                         baseAdapter.update();
                                                     }
                                                 },
                                                 holder -> {
                                                     mItemTouchHelper2.startDrag(holder);
                                                 });
        baseRecycler.setAdapter(baseAdapter);
        ItemTouchHelper.Callback baseCallback = new SimpleItemTouchHelperCallback(baseAdapter);
        mItemTouchHelper2 = new ItemTouchHelper(baseCallback);
        mItemTouchHelper2.attachToRecyclerView(baseRecycler);


        // Order changes made by dragging are passed on only from save(), reached through this
        // button.
        findViewById(R.id.save).setOnClickListener(v -> save());


        // The flag is stored before the info screen opens, so it appears only on the first visit;
        // it is shown after a 1000 ms delay.
        if (!Settings.getBoolean("INFO_CONFIG_INTERFACE_ACTV_SHOWED", false)) {
            Settings.setSetting("INFO_CONFIG_INTERFACE_ACTV_SHOWED", true);
            new Handler().postDelayed(() -> {
                Intent intent = new Intent(ConfigInterfaceActivity.this, InfoConfigInterafaceActivity.class);
                startActivity(intent);
            }, 1000);
        }
    }

    private void save() {
        List<ConfigInterfaceModel> data = new ArrayList<>();
        // Null data is skipped, so an empty or unloaded list adds nothing to the saved list.
        if (drawerAdapter.getData() != null) {
            data.addAll(drawerAdapter.getData());
        }
        if (baseAdapter.getData() != null) {
            data.addAll(baseAdapter.getData());
        }
        // The combined list holds drawer items first and then base items, in their on-screen
        // order.
        InterfaceUtils.changeBtnLocationParent(this, data);
        finish();
    }
}
