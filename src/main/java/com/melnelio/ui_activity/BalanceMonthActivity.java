/*
 * Shows the user's balance history grouped into calendar weeks. onCreate subscribes to the shared
 * Sender publish subject first and only then sends the balance request. The subscription keeps
 * only responses tagged BALANCE_MONTH_ACTV and handles them on the main thread. A successful reply
 * goes through processingResponse, which unwraps the nested js JSON, then showBalance, which makes
 * one week-numbered row per entry, and finally unionByWeek, which merges adjacent rows of the same
 * week before they reach the adapter. The subscription is released in onDestroy.
 */
package com.melnelio.ui_activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.melnelio.R;
import com.melnelio.adapters.BalanceMonthAdapter;
import com.melnelio.constants.Constants;
import com.melnelio.custom_classes.Toast;
import com.melnelio.log.Log;
import com.melnelio.model.BalanceDetailsItemModel;
import com.melnelio.model.BalanceItemModel;
import com.melnelio.model.ResponseModel;
import com.melnelio.parser.JSONParser;
import com.melnelio.send_query.Requests;
import com.melnelio.send_query.Sender;
import com.melnelio.services.SoundUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class BalanceMonthActivity extends BaseActivity {

    private BalanceMonthAdapter adapter;
    private Subscriber<ResponseModel> subscriber;
    private ProgressBar progressBar;
    /**
     * Used both to format today's date for the request and to parse each entry's date; Locale.US
     * keeps the digits ASCII whatever the device locale.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_balance_month);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.back).setOnClickListener(v -> finish());

        adapter = new BalanceMonthAdapter(this);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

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
                    Log.i("Balance", "response");
                    processingResponse(response.response);
                } else if (response.status != ResponseModel.STATUS.WITHOUT_PROCESSING) {
                    adapter.setItems(new ArrayList<>());
                    adapter.notifyDataSetChanged();
                    Log.i("Balance", "error");
                    Toast.show(BalanceMonthActivity.this, "Ошибка подключения!", Toast.ERROR);
                }
            }
        };
        Sender.newInstance().getPublishSubject()
                .filter(responseModel -> responseModel.TAG == Constants.Trans.BALANCE_MONTH_ACTV)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
        // The tag passed here is the one the filter above matches, so this request's replies reach
        // this subscriber.
        Sender.newInstance().send(
                this,
                Requests.getBalanceRequest(this, "41", dateFormat.format(new Date()), Constants.Trans.BALANCE_MONTH_ACTV, true),
                Constants.Trans.BALANCE_MONTH_ACTV);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item closes the screen, including the toolbar's up arrow enabled in onCreate.
        finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only a payload whose sts equals 65 is treated as data; any other value, including a missing
     * sts read as 0, raises the alert with sound and vibration. With sts 65 but no js field
     * nothing happens. The js value is a JSON object stored as a string, so it is parsed again; a
     * failure there or in showBalance hides the spinner and shows a read error.
     */
    private synchronized void processingResponse(final JSONObject response) {
        runOnUiThread(() -> {
            if (response == null) {
                Log.i("Balance", "res is null");
            } else if (response.optInt("sts", 0) == 65) {
                if (response.has("js")) {
                    try {
                        JSONObject temp = new JSONObject(response.getString("js"));
                        Log.i("Balance", temp.toString());
                        showBalance(temp);
                    } catch (Exception e) {
                        progressBar.setVisibility(View.GONE);
                        Toast.show(this, "Ошибка чтения данных.", Toast.ERROR);
                        e.printStackTrace();
                    }
                }
            } else {
                Toast.showWithSound(this, "Команда не распознана!", Toast.ERROR, R.raw.alert, SoundUtil.TYPE_VIBRO.VIBRO_4);
            }
        });
    }

    private void showBalance(JSONObject object) {
        List<BalanceItemModel> data = JSONParser.parseBalance(object);
        List<BalanceDetailsItemModel> adapterData = new ArrayList<>();

        // The amount goes to byOrders when the entry has a non-zero id, otherwise to refill if
        // positive or to writeOff if zero or negative, and always to total; for example id 0 with
        // diff -50 gives writeOff -50 and total -50.
        for (int i = 0; i < data.size(); i++) {
            BalanceDetailsItemModel monthItemModel = new BalanceDetailsItemModel();
            GregorianCalendar gc = null;

            BalanceItemModel model = data.get(i);
            try {
                Date d = dateFormat.parse(model.getDate());
                // Date.getYear counts from 1900 and months are zero-based in both classes, so the
                // same day is rebuilt; Monday is then used as the week start when WEEK_OF_YEAR is
                // read.
                gc = new GregorianCalendar(d.getYear() + 1900, d.getMonth(), d.getDate());
                gc.setFirstDayOfWeek(Calendar.MONDAY);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            if (model.getId() != 0) monthItemModel.setByOrders(model.getDiffBalance());
            else {
                if (model.getDiffBalance() > 0) monthItemModel.setRefill(model.getDiffBalance());
                else monthItemModel.setWriteOff(model.getDiffBalance());
            }

            monthItemModel.setTotal(model.getDiffBalance());
            monthItemModel.setDateFrom(model.getDate());
            monthItemModel.setNumberWeekOrDay(gc.get(Calendar.WEEK_OF_YEAR));

            adapterData.add(monthItemModel);
        }

        adapter.setItems(unionByWeek(adapterData));
        adapter.notifyDataSetChanged();
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Sums the four amounts of each run of adjacent rows with equal week numbers into the run's
     * first row, which belongs to the input list and is therefore changed in place; a clone of it
     * is output when the run ends, with dateTo set to the last row's dateFrom. Weeks 10, 10, 11
     * give two rows: rows 0 and 1 summed, then row 2 alone. Equal weeks that are not adjacent stay
     * separate, and null or empty input gives an empty list.
     */
    private List<BalanceDetailsItemModel> unionByWeek(List<BalanceDetailsItemModel> in) {
        List<BalanceDetailsItemModel> out = new ArrayList<>();
        if (in != null && in.size() > 0) {
            BalanceDetailsItemModel item = in.get(0);
            for (int i = 1; i < in.size(); i++) {
                if (item.getNumberWeekOrDay() == in.get(i).getNumberWeekOrDay()) {
                    item.setRefill(item.getRefill() + in.get(i).getRefill());
                    item.setByOrders(item.getByOrders() + in.get(i).getByOrders());
                    item.setWriteOff(item.getWriteOff() + in.get(i).getWriteOff());
                    item.setTotal(item.getTotal() + in.get(i).getTotal());
                } else {
                    item.setDateTo(in.get(i - 1).getDateFrom());
                    out.add(item.clone());
                    item = in.get(i);
                }
            }
            // the last week is closed by the last entry
            item.setDateTo(in.get(in.size() - 1).getDateFrom());
            out.add(item.clone());
        }
        return out;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the shared subject from delivering replies to this destroyed activity.
        if (subscriber != null) subscriber.unsubscribe();
    }
}
