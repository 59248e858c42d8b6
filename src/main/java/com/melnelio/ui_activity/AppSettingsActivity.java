/*
 * Shows the app settings list and sends each tapped row either to a sub-screen or to a choice
 * dialog. onCreate builds a RecyclerView backed by AppSettingsAdapter, whose click listener turns
 * the clicked view into its adapter position and hands it to onClick. onClick asks the adapter for
 * that row's id and switches on it. Ids 0 to 3 open AppSettingsSelectSoundActivity with a sound
 * type extra, 4 opens ConfigInterfaceActivity, and 7 calls choiseTextScaleDialog. Ids 5, 6 and 8
 * show a ChoiseDialog that writes a Settings value and rebinds the tapped row.
 */
package com.melnelio.ui_activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.melnelio.R;
import com.melnelio.adapters.AppSettingsAdapter;
import com.melnelio.db.Settings;
import com.melnelio.ui_dialog.main_dailogs.ChoiseDialog;
import com.melnelio.utils.MapUtils;

/**
 * Активити настроек
 */
public class AppSettingsActivity extends BaseActivity {
    public static final String NEED_RELOAD = "NEED_RELOAD";

    private AppSettingsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A new Bundle is made when there is no saved state, so the IS_SETTINGS flag can be added
        // either way. The flag is put before super.onCreate so that BaseActivity receives it in
        // the bundle it is given.
        if (savedInstanceState == null) {
            savedInstanceState = new Bundle();
        }
        savedInstanceState.putBoolean("IS_SETTINGS", true);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Button backButton = findViewById(R.id.back);
        backButton.setOnClickListener(v -> {
            finish();
        });

        final RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AppSettingsAdapter(this, view -> {
            // getChildAdapterPosition returns RecyclerView.NO_POSITION (-1) for a view not bound
            // to a position, and the check drops such clicks.
            int pos = recyclerView.getChildAdapterPosition(view);
            if (pos >= 0) {
                onClick(pos);
            }
        });
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs again when returning from the sound or interface screens, so rebinding
        // every row shows the values saved there.
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the home-up arrow, closes this screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    public void onClick(int pos) {
        // The switch keys on the adapter's row id rather than on the list position, so reordering
        // rows in the adapter does not change what each row opens.
        int type = adapter.getIdForPosition(pos);
        switch (type) {
            case 2:
                startActivity(new Intent(this, AppSettingsSelectSoundActivity.class).putExtra(AppSettingsSelectSoundActivity.EXTRA_TYPE, AppSettingsSelectSoundActivity.TYPE_SOUNDS_ILS));
                break;
            case 3:
                startActivity(new Intent(this, AppSettingsSelectSoundActivity.class).putExtra(AppSettingsSelectSoundActivity.EXTRA_TYPE, AppSettingsSelectSoundActivity.TYPE_SOUNDS_CLOSE_SHIFT_SMS));
                break;
            case 0:
                startActivity(new Intent(this, AppSettingsSelectSoundActivity.class).putExtra(AppSettingsSelectSoundActivity.EXTRA_TYPE, AppSettingsSelectSoundActivity.TYPE_SOUNDS_LOST_GPS));
                break;
            case 1:
                startActivity(new Intent(this, AppSettingsSelectSoundActivity.class).putExtra(AppSettingsSelectSoundActivity.EXTRA_TYPE, AppSettingsSelectSoundActivity.TYPE_SOUNDS_SEND_QRY));
                break;
            case 8:
                // Defaults to true when unset. The first item maps to true and the second to
                // false, so a stored false preselects index 1.
                boolean currentValue = Settings.getBoolean("SOUND_NEED_INSPECTION", true);
                ChoiseDialog.Builder(this)
                        .title("Звуковой сигнал \"Затвор камеры\" информирующий о необходимости пройти осмотр")
                        .items("Включен", "Выключен")
                        .selectedItem(currentValue ? 0 : 1)
                        .setOnItemSelectedListener(which -> {
                            Settings.setSetting("SOUND_NEED_INSPECTION", which == 0);
                            // Only the tapped row is rebound, using the position captured when the
                            // dialog was opened.
                            adapter.notifyItemChanged(pos);
                        })
                        .build()
                        .show();
                break;
            case 6:
                // Same pattern as case 8, but an unset value defaults to false, so the second item
                // is preselected.
                boolean nowValue = Settings.getBoolean("NEW_MESS_DIALOG_ENABLED", false);
                ChoiseDialog.Builder(this)
                        .title("Всплывающий диалог с новым сообщением")
                        .items("Включен", "Выключен")
                        .selectedItem(nowValue ? 0 : 1)
                        .setOnItemSelectedListener(which -> {
                            Settings.setSetting("NEW_MESS_DIALOG_ENABLED", which == 0);
                            adapter.notifyItemChanged(pos);
                        })
                        .build()
                        .show();
                break;
            case 7:
                choiseTextScaleDialog();
                break;
            case 5:
                // Keys and display names are parallel arrays, so the dialog index picks the key at
                // the same index. For example, picking the third name stores "route_with_bgeo"
                // under ROUTE_WITH. No item is preselected in this dialog.
                final String[] keyRouteList = new String[]{"route_with_yandex", "route_with_cityguid", "route_with_bgeo", "route_with_google"};
                String[] valueRouteList = new String[]{
                        MapUtils.getRouteBuilderName(keyRouteList[0]),
                        MapUtils.getRouteBuilderName(keyRouteList[1]),
                        MapUtils.getRouteBuilderName(keyRouteList[2]),
                        MapUtils.getRouteBuilderName(keyRouteList[3])};
                ChoiseDialog.Builder(this)
                        .title("Программа прокладки маршрута")
                        .items(valueRouteList)
                        .setOnItemSelectedListener(which -> {
                            Settings.setSetting("ROUTE_WITH", keyRouteList[which]);
                            adapter.notifyItemChanged(pos);
                        })
                        .build()
                        .show();
                break;
            case 4:
                startActivity(new Intent(this, ConfigInterfaceActivity.class));
                break;

        }
    }
}
