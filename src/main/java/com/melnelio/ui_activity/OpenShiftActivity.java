/*
 * Lets the user pick options for a new shift and confirm opening it. Options parsed from the
 * "JSON" intent extra fill the adapter, and tapping a row toggles it through checkItem. Confirming
 * shows progress, disables the button, clears the stored location, sends the open-shift request
 * tagged OPEN_SHIFT_ACTV and broadcasts "autopilotStatus". Replies come back on Sender's shared
 * publish subject and are filtered by that tag. A JSON reply updates the current auto type in
 * ServiceBase.WorkedData and closes the screen.
 */
package com.melnelio.ui_activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.melnelio.R;
import com.melnelio.adapters.OpenShiftOptionsAdapter;
import com.melnelio.constants.Constants;
import com.melnelio.custom_classes.Toast;
import com.melnelio.location.MLocation;
import com.melnelio.model.ResponseModel;
import com.melnelio.parser.JSONParser;
import com.melnelio.send_query.Requests;
import com.melnelio.send_query.Sender;
import com.melnelio.services.ServiceBase;
import com.melnelio.ui_dialog.main_dailogs.MessageDialog;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class OpenShiftActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    public static final String REQUEST_TAG = "OpenShiftActivityRequests";

    private OpenShiftOptionsAdapter adapter;

    private ProgressBar progressBar;
    private Button openShiftBtn;

    private Subscriber<ResponseModel> subscriber;

    @SuppressWarnings("ConstantConditions")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_open_shift);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.back).setOnClickListener(v -> finish());

        ListView options = (ListView) findViewById(R.id.listView);
        adapter = new OpenShiftOptionsAdapter(this, JSONParser.getShiftOptions(getIntent().getStringExtra("JSON")));
        options.setAdapter(adapter);
        options.setOnItemClickListener(this);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        openShiftBtn = (Button) findViewById(R.id.openShift);

        // The progress bar stays hidden until the user confirms in the dialog.
        progressBar.setVisibility(View.GONE);

        openShiftBtn.setOnClickListener(v -> showConfirmDialogOpenShift());

        subscriber = new Subscriber<ResponseModel>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(ResponseModel responseModel) {
                // The button is disabled after any reply; a reply without a body enables it again
                // so that the user can retry.
                openShiftBtn.setEnabled(false);
                if (responseModel.response != null) {
                    processingResponse(responseModel.response);
                } else {
                    // A WITHOUT_PROCESSING status skips the connection-error toast, but the
                    // progress bar is still hidden.
                    if (responseModel.status != ResponseModel.STATUS.WITHOUT_PROCESSING) {
                        Toast.show(OpenShiftActivity.this, "Ошибка подключения!", Toast.ERROR);
                    }
                    progressBar.setVisibility(View.GONE);
                    openShiftBtn.setEnabled(true);
                }
            }
        };

        // The subject is shared, so only replies tagged OPEN_SHIFT_ACTV reach this subscriber.
        // Delivery is moved to the main thread because onNext changes views.
        Sender.newInstance().getPublishSubject()
                .filter(responseModel -> responseModel.TAG == Constants.Trans.OPEN_SHIFT_ACTV)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unsubscribing stops the shared subject from calling into this activity's views after it
        // is destroyed.
        if (subscriber != null) subscriber.unsubscribe();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        adapter.checkItem(position);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The info item does nothing here. Every other item, including the home/up arrow,
            // closes the screen before the superclass handles it.
            case R.id.action_info:
                break;
            default:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showConfirmDialogOpenShift() {
        MessageDialog.Builder(this)
                .title("Подтверждение")
                .message("Открыть смену?")
                .negativeButton("Отмена", (dialog, which) -> {
                    // Cancelling enables the button again, but the activity closes right after
                    // anyway.
                    openShiftBtn.setEnabled(true);
                    finish();
                })
                .positiveButton("Открыть", (dialog, which) -> {
                    progressBar.setVisibility(View.VISIBLE);
                    openShiftBtn.setEnabled(false);

                    // The stored location is cleared before the request is built and sent.
                    MLocation.getInstance(this).clearLocation();
                    Sender.newInstance().send(this, Requests.openShiftRequest(this, adapter.getSelOptions()), Constants.Trans.OPEN_SHIFT_ACTV);
                    sendBroadcast(new Intent("autopilotStatus"));
                }).build().show();
    }

    private void processingResponse(JSONObject jObj) {
        if (jObj != null) {
            // The value stays -1 when neither key is present. "tac" is read second, so it wins
            // when both keys exist: {"type_auto_curr":2,"tac":5} gives 5.
            int type_auto = -1;
            try {
                if (jObj.has("type_auto_curr"))
                    type_auto = jObj.getInt("type_auto_curr");
                if (jObj.has("tac"))
                    type_auto = jObj.getInt("tac");

            } catch (JSONException e) {
                // If a value is not an integer, the screen closes without updating WorkedData.
                finish();
                return;
            }
            // The chosen type is stored first, and then the shared data is flagged for an update
            // before the screen closes.
            ServiceBase.WorkedData.setCurrTypeAuto(type_auto);
            ServiceBase.WorkedData.needUpdateIndeterminately();
            finish();
        }
    }
}
