/*
 * Shows the driver's balance (extra_balance) and personal number (extra_driver_id), both sent by
 * the main screen on reply 52, and the balance operations of one day. The operations are asked
 * with command "41" for the chosen day (today at first; a tap on the date opens a picker) under
 * BALANCE_ACTV; the reply sts 65 carries them as a JSON string in js, read by
 * JSONParser.parseBalance into BalanceAdapter. The week button opens BalanceMonthActivity, the
 * same data for the month grouped by week.
 */
package com.melnelio.ui_activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnelio.R;
import com.melnelio.adapters.BalanceAdapter;
import com.melnelio.constants.Constants;
import com.melnelio.custom_classes.Toast;
import com.melnelio.model.ResponseModel;
import com.melnelio.parser.JSONParser;
import com.melnelio.send_query.Requests;
import com.melnelio.send_query.Sender;
import com.melnelio.services.SoundUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class BalanceActivity extends BaseActivity {

    public static final String EXTRA_BALANCE = "extra_balance";
    public static final String EXTRA_DRIVER_ID = "extra_driver_id";

    private BalanceAdapter adapter;
    private Subscriber<ResponseModel> subscriber;
    private ProgressBar progressBar;
    private TextView dateView;
    private Calendar day = Calendar.getInstance();
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.back).setOnClickListener(v -> finish());
        findViewById(R.id.byWeek).setOnClickListener(v -> startActivity(new Intent(this, BalanceMonthActivity.class)));

        ((TextView) findViewById(R.id.balance)).setText("Баланс: " + getIntent().getIntExtra(EXTRA_BALANCE, 0) + " руб");
        ((TextView) findViewById(R.id.driverId)).setText("Персональный номер: " + getIntent().getIntExtra(EXTRA_DRIVER_ID, 0));

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        adapter = new BalanceAdapter(this);
        ((ListView) findViewById(R.id.listView)).setAdapter(adapter);

        dateView = (TextView) findViewById(R.id.date);
        dateView.setOnClickListener(v -> new DatePickerDialog(this, (picker, year, month, dayOfMonth) -> {
            day.set(year, month, dayOfMonth);
            loadBalance();
        }, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)).show());

        subscriber = new Subscriber<ResponseModel>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(ResponseModel response) {
                progressBar.setVisibility(View.GONE);
                if (response.response != null) {
                    processingResponse(response.response);
                } else if (response.status != ResponseModel.STATUS.WITHOUT_PROCESSING) {
                    Toast.show(BalanceActivity.this, "Ошибка подключения!", Toast.ERROR);
                }
            }
        };
        Sender.newInstance().getPublishSubject()
                .filter(responseModel -> responseModel.TAG == Constants.Trans.BALANCE_ACTV)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        loadBalance();
    }

    private void loadBalance() {
        String date = dateFormat.format(day.getTime());
        dateView.setText(date);
        adapter.setItems(new ArrayList<>());
        adapter.notifyDataSetChanged();
        progressBar.setVisibility(View.VISIBLE);
        Sender.newInstance().send(this,
                Requests.getBalanceRequest(this, "41", date, Constants.Trans.BALANCE_ACTV, false),
                Constants.Trans.BALANCE_ACTV);
    }

    private void processingResponse(JSONObject response) {
        if (response.optInt("sts", 0) == 65) {
            try {
                adapter.setItems(JSONParser.parseBalance(new JSONObject(response.optString("js", "{}"))));
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                Toast.show(this, "Ошибка чтения данных.", Toast.ERROR);
            }
        } else {
            Toast.showWithSound(this, "Команда не распознана!", Toast.ERROR, R.raw.alert, SoundUtil.TYPE_VIBRO.VIBRO_4);
        }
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
                        .putExtra("EXTRA_INSTRUCTION_PAGE_NAME", Constants.PageName.BALANCE));
                break;
            default:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (subscriber != null) subscriber.unsubscribe();
    }
}
