/*
 * Geozones kept on the phone (table GEOZONES through DBUtils). The driver builds a new zone from
 * the current location, point by point ("lat,lng" joined by ";"), then saves it: a confirm dialog
 * (SaveConfirmed) opens a name input (NameTyped), and a name that is empty
 * or already used is refused with the input left open. Tapping a saved zone offers to delete it.
 */
package com.melnelio.ui_activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melnelio.R;
import com.melnelio.constants.Constants;
import com.melnelio.custom_classes.Toast;
import com.melnelio.db.DBUtils;
import com.melnelio.location.MLocation;
import com.melnelio.model.GeozoneModel;
import com.melnelio.ui_dialog.main_dailogs.InputTextDialog;
import com.melnelio.ui_dialog.main_dailogs.MessageDialog;

import java.util.ArrayList;
import java.util.List;

public class GeozonesActivity extends BaseActivity implements View.OnClickListener {
    private List<GeozoneModel> geozones = new ArrayList<>();
    private List<String> newPoints = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView pointsCount;

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geozones);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Геозоны");

        findViewById(R.id.back).setOnClickListener(v -> finish());
        findViewById(R.id.addPoint).setOnClickListener(this);
        findViewById(R.id.save).setOnClickListener(this);
        pointsCount = (TextView) findViewById(R.id.pointsCount);

        ListView listView = (ListView) findViewById(R.id.listView);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            GeozoneModel geozone = geozones.get(position);
            MessageDialog.Builder(this)
                    .title("Подтверждение")
                    .message("Удалить геозону \"" + geozone.getName() + "\"?")
                    .negativeButton("Отмена")
                    .positiveButton("Удалить", (dialog, which) -> {
                        DBUtils.deleteGeozone(this, geozone.getId());
                        showGeozones();
                    }).build().show();
        });

        showGeozones();
        showPointsCount();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_info, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_info:
                sendBroadcast(new Intent("ACTION_OPEN_INSTRUCTION")
                        .putExtra("EXTRA_INSTRUCTION_PAGE_NAME", Constants.PageName.GEOZONES_WORK_MODE_EXAMPLES));
                break;
            default:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showGeozones() {
        geozones = DBUtils.getSavedGeozones(this);
        if (geozones == null) geozones = new ArrayList<>();
        adapter.clear();
        for (GeozoneModel geozone : geozones)
            adapter.add(geozone.getName());
        adapter.notifyDataSetChanged();
    }

    private void showPointsCount() {
        pointsCount.setText("Точек новой геозоны: " + newPoints.size());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.addPoint: {
                Location location = MLocation.getInstance(this).getLocation();
                if (location == null) {
                    Toast.show(this, "Нет координат, дождитесь GPS", Toast.ERROR);
                } else {
                    newPoints.add(location.getLatitude() + "," + location.getLongitude());
                    showPointsCount();
                }
                break;
            }
            case R.id.save: {
                if (newPoints.size() < 3) {
                    Toast.show(this, "Добавьте не менее трёх точек", Toast.ERROR);
                    break;
                }
                MessageDialog.Builder(this)
                        .title("Новая геозона")
                        .message("Сохранить геозону из " + newPoints.size() + " точек?")
                        .negativeButton("Отмена")
                        .positiveButton("Сохранить", new SaveConfirmed(this))
                        .build().show();
                break;
            }
        }
    }

    /**
     * Saves the new zone under the name typed; the input stays open until the name is accepted.
     */
    final void saveGeozone(DialogInterface dialog, String text) {
        String name = text.trim();
        if (name.isEmpty()) {
            Toast.show(this, "Введите название геозоны", Toast.ERROR);
            return;
        }
        for (GeozoneModel geozone : geozones) {
            if (name.equals(geozone.getName())) {
                Toast.show(this, "Геозона с таким названием уже есть", Toast.ERROR);
                return;
            }
        }
        DBUtils.insertGeozone(this, name, TextUtils.join(";", newPoints));
        dialog.dismiss();
        newPoints.clear();
        showPointsCount();
        showGeozones();
    }

    final void askGeozoneName(DialogInterface dialog, int which) {
        InputTextDialog.Builder(this, new NameTyped(this))
                .title("Название геозоны")
                .hint("Название")
                .positiveButton("Сохранить")
                .negativeButton("Отмена")
                .isCloseOnAllBtnClick(false)
                .build().show();
    }

    private static final class SaveConfirmed implements DialogInterface.OnClickListener {
        private final GeozonesActivity activity;

        SaveConfirmed(GeozonesActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            activity.askGeozoneName(dialog, which);
        }
    }

    private static final class NameTyped implements InputTextDialog.OnTextConfirmed {
        private final GeozonesActivity activity;

        NameTyped(GeozonesActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onText(DialogInterface dialog, String text) {
            activity.saveGeozone(dialog, text);
        }
    }
}
