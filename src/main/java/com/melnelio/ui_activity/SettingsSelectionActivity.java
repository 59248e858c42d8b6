/*
 * Lets the user view and change order-selection settings: a search radius picked from a spinner,
 * per-class order toggles, hot-order enable/disable buttons, and two locally stored location
 * options. Each server change goes through Sender with the tag SET_SELECTION_ACTV. All replies
 * come back through the filtered subscription set up in onCreate and are handled in
 * processingResponse. onCreate requests the current settings first, and the "sts" 44 reply fills
 * the spinner and class checkboxes. Only after that reply are the class checkbox listeners
 * attached, so filling them in does not echo requests back to the server.
 */
package com.melnelio.ui_activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.melnelio.R;
import com.melnelio.adapters.BaseSpinnerAdapter;
import com.melnelio.constants.Constants;
import com.melnelio.crash_processing.RoboErrorReporter;
import com.melnelio.custom_classes.Toast;
import com.melnelio.db.Settings;
import com.melnelio.model.ResponseModel;
import com.melnelio.send_query.Requests;
import com.melnelio.send_query.Sender;
import com.melnelio.services.SoundUtil;
import com.melnelio.ui_dialog.main_dailogs.MessageDialog;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class SettingsSelectionActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    private CheckBox selEconom, selComfort, selBusines;
    private ProgressBar progressBar;
    private Subscriber<ResponseModel> subscriber;
    private Spinner radius;
    /**
     * Set only by a real touch on the spinner, so programmatic selections, such as the one made
     * from the server reply, do not send a radius request.
     */
    private boolean isUserChangeRadius = false;

    /**
     * Spinner position 0 corresponds to this many kilometres, the first entry of the adapter data.
     */
    private static final int RADIUS_MIN=3;    // минимальное значение для выбора радиуса

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selection_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        findViewById(R.id.back).setOnClickListener(v -> {
            finish();
        });

        progressBar = findViewById(R.id.progressBar);
        findViewById(R.id.enable_hot_orders).setOnClickListener(this);
        findViewById(R.id.disable_hot_orders).setOnClickListener(this);

        //------------------------------- формируем spinner данных-----------------------------
        radius = findViewById(R.id.radius);
        BaseSpinnerAdapter adapter = new BaseSpinnerAdapter(this, "Радиус поиска заказов");
        adapter.setData(new String[]{"3 км", "4 км", "5 км", "6 км", "7 км", "8 км"});
        // Returning false leaves the touch unconsumed, so the spinner still opens normally after
        // the flag is raised.
        radius.setOnTouchListener((v, event) -> {
            isUserChangeRadius = true;
            return false;
        });
        radius.setAdapter(adapter);
        radius.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Adapter attachment and setSelection also fire this callback; the flag filters
                // those out.
                if (isUserChangeRadius) {
                    progressBar.setVisibility(View.VISIBLE);
                    // Maps the position to kilometres, e.g. position 2 gives 5, matching "5 км".
                    int value = position + RADIUS_MIN;
                    Sender.newInstance().send(
                            SettingsSelectionActivity.this,
                            Requests.sendSelectionSettingsRequest(SettingsSelectionActivity.this, "28",
                                    String.valueOf(value)),
                            Constants.Trans.SET_SELECTION_ACTV);
                    // Reset so the next programmatic selection is ignored again until another
                    // touch.
                    isUserChangeRadius = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        selEconom = findViewById(R.id.selection_econom);
        selComfort = findViewById(R.id.selection_comfort);
        selBusines = findViewById(R.id.selection_busines);

        // Class checkboxes stay hidden until the settings reply says which classes apply to the
        // current car type.
        selEconom.setVisibility(View.GONE);
        selComfort.setVisibility(View.GONE);
        selBusines.setVisibility(View.GONE);

        //----------------------------- Включить/Выключить горящие --------------------------------
        CheckBox cbILS_GPS = findViewById(R.id.hot_orders_with_gps);
        CheckBox cbILS_Network = findViewById(R.id.hot_orders_with_network);

        // These two options are kept only in local Settings and never sent to the server.
        cbILS_GPS.setChecked(Settings.getBoolean("ILS_GPS", false));
        cbILS_Network.setChecked(Settings.getBoolean("ILS_NETWORK", false));

        // Listeners are attached after setChecked so restoring the saved state does not rewrite
        // it.
        cbILS_GPS.setOnCheckedChangeListener(this);
        cbILS_Network.setOnCheckedChangeListener(this);
        // Shown until processingResponse handles the reply to the initial request below.
        progressBar.setVisibility(View.VISIBLE);
        subscriber = new Subscriber<ResponseModel>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(ResponseModel responseModel) {
                // A reply without a JSON body is an error only when its status is not
                // WITHOUT_PROCESSING; those are dropped silently.
                if (responseModel.response != null)
                    processingResponse(responseModel.response);
                else if (responseModel.status != ResponseModel.STATUS.WITHOUT_PROCESSING) {
                    Toast.show(SettingsSelectionActivity.this, "Ошибка подключения!", Toast.ERROR);
                }
            }
        };

        // Only replies tagged for this activity get through, and they are delivered on the main
        // thread because the handlers touch views.
        Sender.newInstance().getPublishSubject()
                .filter(responseModel -> responseModel.TAG == Constants.Trans.SET_SELECTION_ACTV)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

        // Initial request; its "sts" 44 reply fills the radius and class checkboxes.
        Sender.newInstance().send(this, Requests.sendSelectionSettingsRequest(this, "27", "0"), Constants.Trans.SET_SELECTION_ACTV);

        // Delayed by 200 ms after creation.
        new Handler().postDelayed(() -> MessageDialog.Builder(SettingsSelectionActivity.this)
                .title("Внимание")
                .message("Радиус поиска также может быть задан в принудительном режиме администратором.")
                .build().show(), 200);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops replies from reaching this activity's views after it is destroyed.
        if (subscriber != null)
            subscriber.unsubscribe();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.enable_hot_orders:
            case R.id.disable_hot_orders:
                // Both buttons use the same request code; enable sends "0" and disable sends "-2".
                Sender.newInstance().send(
                        this,
                        Requests.sendSelectionSettingsRequest(this,
                                "45", v.getId() == R.id.enable_hot_orders ? "0" : "-2"),
                        Constants.Trans.SET_SELECTION_ACTV);
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.selection_econom:
            case R.id.selection_comfort:
            case R.id.selection_busines:
                // Checked sends "0" and unchecked sends "-1", the same values the reply uses for
                // TEDG/TCDG/TBDG.
                String c = isChecked ? "0" : "-1";
                String reqName = "";
                if (buttonView.getId() == R.id.selection_econom)
                    reqName = "TEDG";
                else if (buttonView.getId() == R.id.selection_comfort)
                    reqName = "TCDG";
                else if (buttonView.getId() == R.id.selection_busines)
                    reqName = "TBDG";
                String param = Requests.sendSelectionSettingsRequest(this, "36", "0");
                // The class flag is appended to the query string built by Requests as an extra
                // name=value pair, e.g. "&TCDG=0".
                param += "&" + reqName + "=" + c;
                Sender.newInstance().send(this, param, Constants.Trans.SET_SELECTION_ACTV);
                break;
            case R.id.hot_orders_with_gps:
            case R.id.hot_orders_with_network:
                // Stored under the same keys that onCreate reads to restore these checkboxes.
                Settings.setSetting(buttonView.getId() == R.id.hot_orders_with_gps ? "ILS_GPS" : "ILS_NETWORK",
                        isChecked);
                break;
        }
    }

    //---------------------------------------- processingResponse ----------------------------------------
    private void processingResponse(JSONObject jObj) {
        // Every handled reply hides the progress bar, including error statuses.
        if (progressBar == null || jObj == null) return;
        progressBar.setVisibility(View.GONE);
        // A missing "sts" gives -1, which falls to the default "not recognized" branch.
        int status = jObj.optInt("sts", -1);
        switch (status) {
            case 0:
                Toast.showWithSound(SettingsSelectionActivity.this,
                        "Команда не принята!", Toast.ERROR,
                        R.raw.alarm, SoundUtil.TYPE_VIBRO.VIBRO_4);
                break;
            case 33:
                Toast.showWithSound(SettingsSelectionActivity.this,
                        "Не известный ответ, или параметры не заданы!",
                        Toast.ERROR,
                        R.raw.alarm, SoundUtil.TYPE_VIBRO.VIBRO_4);
                break;
            case 44:
                int TEDG = jObj.optInt("TEDG", -1);
                int TCDG = jObj.optInt("TCDG", -1);
                int TBDG = jObj.optInt("TBDG", -1);
                int radiusSearch = -1;
                int type_auto_curr = -1;
                // A missing radiusSearch throws here and skips the rest of this case, so the
                // checkboxes stay hidden and their listeners are not attached.
                try {
                    radiusSearch = jObj.getInt("radiusSearch");  // в метрах
                    if (jObj.has("type_auto_curr"))
                        type_auto_curr = jObj.getInt("type_auto_curr");// идентификатор класса авто (согласно номенклатуре)
                    // When both keys are present, "tac" overrides "type_auto_curr".
                    if (jObj.has("tac"))
                        type_auto_curr = jObj.getInt("tac"); // идентификатор класса авто (согласно номенклатуре)
                } catch (JSONException e) {
                    Toast.show(this,
                            "Ошибка парсера JSONObject. Код 4: " + e.toString(), Toast.ERROR);
                    RoboErrorReporter.writeToFile("Ошибка парсера JSONObject. Код 4: " + e.toString(), this);
                    break;
                }
                if (radiusSearch != -1) {
                    // Converts metres to a spinner position with rounding. For example, 4500 gives
                    // (4500-3000)/1000. = 1.5, which rounds to 2, that is "5 км". 2000 gives -1,
                    // which is clamped to 0.
                    int position = (int) Math.round((radiusSearch-3000)/1000.);
                    if (position<0) position=0;
                    // Values above the last entry select the last item rather than an out-of-range
                    // position.
                    if(position>=radius.getCount())position=radius.getCount()-1;
                    // This does not send a request because isUserChangeRadius is false unless the
                    // user touched the spinner.
                    radius.setSelection(position);
                }
                //TEDG == 0 - доступно
                //TEDG == -1 - не доступно
                //TEDG == -2 - заказ, для данного класса авто не активирован

                if (TEDG >= 0) selEconom.setChecked(true);
                if (TCDG >= 0) selComfort.setChecked(true);
                if (TBDG >= 0) selBusines.setChecked(true);

                //type_auto_curr
                //3	Комфорт
                //4	Бизнес
                //5	Мульти-экономный
                //6	Мульти-комфорт
                //7	Мульти-бизнес
                //8	Эконом
                //9	Все
                switch (type_auto_curr) {
                    // An unlisted or missing type (-1) matches no case and leaves all three class
                    // checkboxes hidden.
                    case 8://	Эконом
                        selEconom.setVisibility(View.VISIBLE);
                        break;
                    case 3://	Комфорт
                    case 5://	Мульти-экономный
                    case 6://	Мульти-комфорт
                    case 7://	Мульти-бизнес
                        selEconom.setVisibility(View.VISIBLE);
                        selComfort.setVisibility(View.VISIBLE);
                        break;
                    case 4:          //	Бизнес
                    case 9: //	Все
                        selEconom.setVisibility(View.VISIBLE);
                        selComfort.setVisibility(View.VISIBLE);
                        selBusines.setVisibility(View.VISIBLE);
                        break;
                }

                // Attached only now, after setChecked above, so loading the reply does not fire
                // class requests.
                selEconom.setOnCheckedChangeListener(this);
                selComfort.setOnCheckedChangeListener(this);
                selBusines.setOnCheckedChangeListener(this);

                break;
            // Reply to a successful change, such as the radius or hot-order requests.
            case 45:
                Toast.showWithSound(this, "Сохранено", Toast.OK,
                        R.raw.alert, SoundUtil.TYPE_VIBRO.VIBRO_2);
                break;
            // Shown as a dialog with a sound rather than a toast.
            case 51:
                SoundUtil.requestPlay(this, R.raw.alert, 70, SoundUtil.TYPE_VIBRO.VIBRO_2);
                MessageDialog.Builder(this).title("Внимание").message("Данная функция недоступна.").build().show();
                break;
            case 69:
                SoundUtil.requestPlay(this, R.raw.alert, 70, SoundUtil.TYPE_VIBRO.VIBRO_2);
                MessageDialog.Builder(this).title("Успешно").message("Команда выполнена").build().show();
                break;
            default:
                Toast.showWithSound(this, "Команда не распознана!", Toast.ERROR,
                        R.raw.alert, SoundUtil.TYPE_VIBRO.VIBRO_2);
                break;
        }
    }
}
