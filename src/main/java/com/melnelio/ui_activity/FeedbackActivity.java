/*
 * Support chat. The messages come from the FEEDBACK_MESSAGES table: the driver's own (whose 0)
 * and the support replies (whose 1) that ServiceBase stores from the poll and announces with
 * ACTION_NEW_FEEDBACK_MESSAGE, on which the list is reloaded. Opening the list marks the replies
 * read. A typed message goes to the server with Requests.feedbackDriver under FEEDBAC; only the
 * reply sts 92 stores it in the table as the driver's message.
 */
package com.melnelio.ui_activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.melnelio.R;
import com.melnelio.adapters.FeedbackAdapter;
import com.melnelio.constants.Constants;
import com.melnelio.custom_classes.Toast;
import com.melnelio.db.DBUtils;
import com.melnelio.model.FeedbackMessageModel;
import com.melnelio.model.ResponseModel;
import com.melnelio.notify.Notify;
import com.melnelio.send_query.Requests;
import com.melnelio.send_query.Sender;
import com.melnelio.services.ServiceBase;
import com.melnelio.utils.MTextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class FeedbackActivity extends BaseActivity {

    private FeedbackAdapter adapter;
    private RecyclerView recyclerView;
    private EditText editText;
    private ProgressBar progressBar;
    private Subscriber<ResponseModel> subscriber;
    /**
     * The text sent last; it is stored only once the server confirms it.
     */
    private String sendingText;

    private BroadcastReceiver newMessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showMessages();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.back).setOnClickListener(v -> finish());

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        editText = (EditText) findViewById(R.id.editText);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new FeedbackAdapter(this, getCurrentTheme());
        recyclerView.setAdapter(adapter);

        findViewById(R.id.sendMess).setOnClickListener(v -> send());

        subscriber = new Subscriber<ResponseModel>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(ResponseModel responseModel) {
                progressBar.setVisibility(View.GONE);
                if (responseModel.response != null) {
                    if (responseModel.response.optInt("sts", 0) == 92) {
                        DBUtils.insertFeedbackMessage(FeedbackActivity.this, sendingText,
                                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()), 0);
                        editText.setText("");
                        showMessages();
                    } else {
                        Toast.show(FeedbackActivity.this, "Сообщение не отправлено!", Toast.ERROR);
                    }
                } else if (responseModel.status != ResponseModel.STATUS.WITHOUT_PROCESSING) {
                    Toast.show(FeedbackActivity.this, "Ошибка подключения!", Toast.ERROR);
                }
            }
        };
        Sender.newInstance().getPublishSubject()
                .filter(responseModel -> responseModel.TAG == Constants.Trans.FEEDBAC)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

        registerReceiver(newMessReceiver, new IntentFilter(ServiceBase.ACTION_NEW_FEEDBACK_MESSAGE));

        showMessages();
    }

    private void send() {
        String text = editText.getText().toString().trim();
        if (MTextUtils.isEmpty(text)) {
            Toast.show(this, "Введите сообщение", Toast.INFO);
            return;
        }
        sendingText = text;
        progressBar.setVisibility(View.VISIBLE);
        Sender.newInstance().send(this, Requests.feedbackDriver(this, text, 0, Constants.Trans.FEEDBAC), Constants.Trans.FEEDBAC);
    }

    private void showMessages() {
        Notify.getInstance(this).cancel(Notify.Type.FEEDBACK);
        List<FeedbackMessageModel> items = DBUtils.getFeedbackMessages(this);
        if (items == null) {
            Toast.show(this, "Ошибка, попробуйте позже.", Toast.ERROR);
            finish();
            return;
        }
        DBUtils.setReadedAllFeedbackMessages(this);
        adapter.setData(items);
        if (items.size() > 0) recyclerView.scrollToPosition(items.size() - 1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (subscriber != null) subscriber.unsubscribe();
        try {
            unregisterReceiver(newMessReceiver);
        } catch (Exception e) {
        }
    }
}
