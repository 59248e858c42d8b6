/*
 * Shows the stored text messages in a scrolling list. It reloads them from the database on
 * creation and whenever a "servNewSms" broadcast arrives. Each reload first cancels the message,
 * inspection and SOS notifications, then replaces the adapter's items. Row taps go to SMSUtils,
 * and photo taps open ImageViewerActivity with the chosen image URL. The receiver is registered in
 * onCreate and removed in onDestroy, and the static isRunning flag tracks whether the screen is
 * between onResume and onPause.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.melnelio.R;
import com.melnelio.adapters.SMSListAdapter;
import com.melnelio.custom_classes.Toast;
import com.melnelio.db.DBUtils;
import com.melnelio.db.Settings;
import com.melnelio.model.SMSModel;
import com.melnelio.notify.Notify;
import com.melnelio.ui_dialog.main_dailogs.MessageDialog;
import com.melnelio.utils.SMSUtils;

import java.util.ArrayList;
import java.util.List;

public class SMSListActivity extends BaseActivity {
    /**
     * Set in onResume and cleared in onPause. It is static, so it is shared across instances and
     * readable by other classes.
     */
    public static boolean isRunning = false;

    private SMSListAdapter adapter;

    /**
     * Any broadcast matching the filter registered in onCreate triggers a full reload from the
     * database, and the intent's contents are ignored.
     */
    private BroadcastReceiver newMessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showSms();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Текстовые сообщения");

        findViewById(R.id.back).setOnClickListener(v -> finish());

        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        adapter = new SMSListAdapter(this, getCurrentTheme(), new SMSListAdapter.ClickListener() {
            @Override
            public void onItemClick(View v) {
                // getChildAdapterPosition returns a negative value for a view not currently bound
                // to a position, so such clicks are dropped.
                int pos = recyclerView.getChildAdapterPosition(v);
                if (pos >= 0) {
                    SMSUtils.processingOnClick(SMSListActivity.this, adapter.getItem(pos), adapter.getItemViewType(pos));
                }
            }

            @Override
            public void onImageClick(View v, boolean firstPhoto) {
                int pos = recyclerView.getChildAdapterPosition(v);
                if (pos >= 0) {
                    SMSModel model = adapter.getItem(pos);

                    if (model != null && model.getSmsData() != null) {
                        String url = null;
                        if (firstPhoto) {
                            url = model.getSmsData().getImg1();
                        } else {
                            url = model.getSmsData().getImg2();
                        }
                        if (url != null) {
                            // The size parameters are joined with "&", so the stored URL must
                            // already carry a query string; for example "...?id=5" becomes
                            // "...?id=5&w=640&h=0".
                            startActivity(new Intent(SMSListActivity.this, ImageViewerActivity.class)
                                    .putExtra("EXTRA_IMG_URL", url + "&w=640&h=0"));
                        }
                    }

                }
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        recyclerView.setAdapter(adapter);

        // Registered before the first showSms, so a message saved while the initial list loads
        // still causes a reload.
        registerReceiver(newMessReceiver, new IntentFilter("servNewSms"));

        showSms();

    }

    @Override
    public void onPause() {
        // Runs on every pause, including when the screen is finishing, and runs before
        // super.onPause.
        DBUtils.setReadedLastSms(this, false);

        super.onPause();
        isRunning = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isRunning = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // unregisterReceiver throws if the receiver is not registered, and any such exception is
        // discarded here.
        try {
            unregisterReceiver(newMessReceiver);
        } catch (Exception e) {
        }
    }

    private void showSms() {
        Notify.getInstance(this).cancel(Notify.Type.NEW_MESSAGE);
        Notify.getInstance(this).cancel(Notify.Type.AUTO_INSPECTION);
        Notify.getInstance(this).cancel(Notify.Type.SOS);
        Notify.getInstance(this).cancel(Notify.Type.SOS_CANCELED);

        // A null result is treated as a load failure, which shows an error toast and closes the
        // screen. An empty list is simply shown as empty.
        List<SMSModel> items = DBUtils.getSMS(this, false);

        if (items == null) {
            Toast.show(this, "Ошибка, попробуйте позже.", Toast.ERROR);
            finish();
        } else {
            adapter.setItems(items);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The clean menu appears only when IS_OUR_PHONE is "0" or unset, since "0" is the default.
        if (Settings.getString("IS_OUR_PHONE", "0").equals("0")) {
            getMenuInflater().inflate(R.menu.menu_activity_sms, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_clean: {

                MessageDialog.Builder(this)
                        .title("Подтверждение")
                        .message("Очистить сообщения?\nПри очистке сообщений заказы так же будут очищены.")
                        .negativeButton("Отмена")
                        .positiveButton("Очистить", (dialog, which) -> {
                            // On confirmation the adapter is emptied directly instead of being
                            // reloaded from the database.
                            DBUtils.deleteAllSMS(SMSListActivity.this);
                            adapter.setItems(new ArrayList<>());
                            adapter.notifyDataSetChanged();
                        }).build().show();

                break;
            }
            // Any other item, including the toolbar home button enabled in onCreate, closes the
            // screen.
            default:
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
