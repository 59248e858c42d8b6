/*
 * Shows the SMS orders stored in the local database and reloads them whenever a "servNewSms"
 * broadcast arrives. Tapping an order opens a choice dialog. The route and call actions run on the
 * device. Cancel and edit first send command "65" through Sender, whose shared publish subject
 * returns replies with this activity's tag to acceptJson on the main thread. selectedAction and
 * selectedOrderId carry the pending choice from the dialog to that reply handler, and every pause
 * marks the last SMS as read and closes the screen.
 */
package com.melnelio.ui_activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import com.melnelio.R;
import com.melnelio.adapters.SMSListAdapter;
import com.melnelio.constants.Constants;
import com.melnelio.crash_processing.RoboErrorReporter;
import com.melnelio.custom_classes.Toast;
import com.melnelio.db.DBUtils;
import com.melnelio.model.ResponseModel;
import com.melnelio.model.SMSModel;
import com.melnelio.notify.Notify;
import com.melnelio.send_query.Requests;
import com.melnelio.send_query.Sender;
import com.melnelio.services.ServiceBase;
import com.melnelio.services.SoundUtil;
import com.melnelio.ui_dialog.main_dailogs.ChoiseDialog;
import com.melnelio.ui_dialog.main_dailogs.MessageDialog;
import com.melnelio.utils.EditOrderUtils;
import com.melnelio.utils.MTextUtils;
import com.melnelio.utils.MapUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class SMSOrdersActivity extends BaseActivity {

    //True если мы открыли активити и оно видно.
    public static boolean isRunning = false;

    /**
     * Rows come from DBUtils.getSMS, and a tapped view is mapped back to its row through its
     * adapter position.
     */
    private SMSListAdapter adapter;

    //номер выбранного действия; сбрасывается в -1 после успешной обработки ответа 66
    private int selectedAction = -1;
    //id заказа, для которого открыт диалог выбора действий
    private String selectedOrderId = null;

    /**
     * Becomes visible when a cancel or edit request is sent. onNext hides it on every reply, even
     * one without a response body.
     */
    private ProgressBar progressBar;
    /**
     * Kept as a field so onDestroy can unsubscribe it from Sender's shared subject, which would
     * otherwise keep delivering replies to a dead activity.
     */
    private Subscriber<ResponseModel> subscriber;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_sms_orders);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        findViewById(R.id.back).setOnClickListener(v -> finish());
        // Asks for confirmation and then only sets flags on ServiceBase.WorkedData; no request is
        // sent from this screen.
        findViewById(R.id.buttonSmsRepeat).setOnClickListener(v -> {
            MessageDialog.Builder(SMSOrdersActivity.this)
                    .title("Подтверждение действия")
                    .message("Повторить последнюю СМС с заказом?")
                    .negativeButton("Отмена")
                    .positiveButton("Повторить", (dialog, which) -> {
                        Toast.show(SMSOrdersActivity.this, "Ожидайте...", Toast.INFO);
                        ServiceBase.WorkedData.setNeedCheckServer((short) 1);
                        ServiceBase.WorkedData.needUpdateIndeterminately();
                    }).build().show();
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        adapter = new SMSListAdapter(this, getCurrentTheme(), new SMSListAdapter.ClickListener() {
            // The clicked view is turned into its adapter position; image clicks are ignored here.
            @Override public void onItemClick(View v) { SMSOrdersActivity.this.onItemClick(recyclerView.getChildAdapterPosition(v)); }
            @Override public void onImageClick(View v, boolean firstPhoto) {}
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // Registered here and unregistered in onDestroy, so the list reloads while the activity
        // exists.
        registerReceiver(newMessReceiver, new IntentFilter("servNewSms"));

        subscriber = new Subscriber<ResponseModel>() {
            @Override public void onCompleted() {}
            @Override public void onError(Throwable e) {}
            @Override
            public void onNext(ResponseModel responseModel) {
                if(responseModel.response != null){
                    acceptJson(responseModel.response);
                }
                progressBar.setVisibility(View.GONE);
            }
        };
        // The filter drops replies tagged for other screens, such as the MAIN_ACTV route request
        // below. Observing on the main thread lets acceptJson show dialogs and change views.
        Sender.newInstance().getPublishSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .filter(responseModel -> responseModel.TAG == Constants.Trans.SMS_ORDERS_ACTIVITY)
                .subscribe(subscriber);

        showSms();
    }

    @Override
    public void onPause() {
        // The last SMS is marked read before the screen leaves, and finish() means the activity
        // never stays alive in the background.
        DBUtils.setReadedLastSms(this, true);
        super.onPause();
        isRunning = false;
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isRunning = true;
    }


    @Override
    public void onDestroy(){
        super.onDestroy();
        // unregisterReceiver throws if the receiver is not registered; that exception is
        // swallowed.
        try { unregisterReceiver(newMessReceiver); } catch (Exception e) {}
        if(subscriber != null) subscriber.unsubscribe();
    }

    BroadcastReceiver newMessReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showSms();
        }
    };

    private void showSms() {
        // The order notification is cleared because its orders are now on screen.
        Notify.getInstance(this).cancel(Notify.Type.ORDER);
        List<SMSModel> items = DBUtils.getSMS(this, true);
        // A null list means the read failed, so the screen closes with a toast. An empty list is
        // simply shown empty.
        if(items == null) {
            Toast.show(this, "Ошибка, попробуйте позже.", Toast.ERROR);
            finish();
            return;
        }
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    private void onItemClick(int pos) {
        SMSModel model = adapter.getItem(pos);
        // Orders without a phone number open no dialog.
        if(model != null && !MTextUtils.isEmpty(model.getPhone())){
            final ArrayList<String> phoneList = new ArrayList<String>();
            phoneList.add(model.getPhone());
            showSelectActionDialog(model, phoneList);
        }
    }

    private void showSelectActionDialog(final SMSModel model, final ArrayList<String> phoneList){
        ChoiseDialog.Builder(this)
                .title("Выберите действие")
                .items("Маршрут к адресу подачи", "Позвонить клиенту", "Снять заказ", "Редактировать заказ")
                .setOnItemSelectedListener(which -> {
                    switch (which) {
                        case 0:
                            // A route is built from the stored lat/lng only when smsData type is
                            // 1. In every other case command "26" is sent with the MAIN_ACTV tag,
                            // so this screen never handles that reply.
                            if (model != null && model.getSmsData() != null && model.getSmsData().getType() == 1) {
                                MapUtils.buildRoute(SMSOrdersActivity.this, model.getSmsData().getLat(), model.getSmsData().getLng());
                            } else {
                                Sender.newInstance().send(SMSOrdersActivity.this, Requests.command(SMSOrdersActivity.this, "26", "0", "0", ""), Constants.Trans.MAIN_ACTV);
                            }
                            // Both route branches close the screen.
                            finish();
                            break;
                        case 1:
                            if (phoneList.size() > 1) {
                                ChoiseDialog.Builder(SMSOrdersActivity.this)
                                        .title("Выберите телефон")
                                        .items(phoneList)
                                        .setOnItemSelectedListener(phoneIndex -> {
                                            // Only the text before the first space is dialled. For
                                            // example, "123 office" dials "123".
                                            String[] phoneParts = phoneList.get(phoneIndex).split(" ");
                                            // ACTION_CALL places the call directly and needs the
                                            // CALL_PHONE permission.
                                            Intent call = new Intent("android.intent.action.CALL").setData(Uri.parse("tel:" + phoneParts[0]));
                                            startActivity(call);
                                        })
                                        .build().show();
                            } else {
                                Intent call = new Intent("android.intent.action.CALL").setData(Uri.parse("tel:" + model.getPhone()));
                                startActivity(call);
                            }
                            break;
                        // which is 2 for cancel and 3 for edit. This branch expects smsData to be
                        // present.
                        default:
                            //снять или редактировать: сначала запрашиваем у сервера данные заказа
                            selectedAction = which;
                            selectedOrderId = model.getSmsData().getIdOrder();
                            // The request goes out with this activity's tag, so its reply returns
                            // through the subscriber registered in onCreate.
                            send("65", "0", selectedOrderId, "");
                            progressBar.setVisibility(View.VISIBLE);
                            break;
                    }
                }).build()
                .show();
    }

    //принимает ответы сервера на запросы этого activity
    private void acceptJson(JSONObject response){
        // A missing "sts" reads as 0 and falls through to the "unrecognised" toast.
        switch (response.optInt("sts", 0)){
            case 66:
                SoundUtil.requestPlay(this, R.raw.alert, 70, SoundUtil.TYPE_VIBRO.VIBRO_2);
                // The pending choice is cleared only when parseJson returns true; otherwise the
                // action and order id remain for the next 66 reply.
                if(EditOrderUtils.parseJson(this, response, selectedAction, selectedOrderId)){
                    selectedOrderId = null;
                    selectedAction = -1;
                }
                break;
            // Codes 67 and 70 are handled the same way: an alert sound plays, then MMSG is shown
            // if present, and a read failure is written to the error file.
            case 67:
            case 70:
                SoundUtil.requestPlay(this, R.raw.alert, 70, SoundUtil.TYPE_VIBRO.VIBRO_2);
                try{
                    if(response.has("MMSG")) {
                        MessageDialog.Builder(this)
                                .title("Результат")
                                .message(response.getString("MMSG"))
                                .build().show();
                    }
                } catch (JSONException e) {
                    RoboErrorReporter.writeToFile("Ошибка парсера JSONObject. Код 67: " + e.toString(), this);
                }
                break;
            // Code 94 shows a fixed warning with no sound and leaves selectedAction and
            // selectedOrderId as they are.
            case 94:
                MessageDialog.Builder(this)
                        .title("Внимание")
                        .message("Выбранный заказ завершен. Снять или редактировать можно только активный заказ! Повторно запросите последний заказ или воспользуйтесь кнопкой \"Действия с заказом\" в боковом меню.")
                        .build().show();
                break;
            default:
                Toast.show(
                        SMSOrdersActivity.this, "Команда не распознана", Toast.ERROR);
        }
    }

    /**
     * The request and the Sender call carry the same tag, so the reply passes the filter in
     * onCreate.
     */
    public void send(String command, String tarif, String idOrder, String reason){
        Sender.newInstance().send(this, Requests.command(this, command, tarif, idOrder, reason, Constants.Trans.SMS_ORDERS_ACTIVITY), Constants.Trans.SMS_ORDERS_ACTIVITY);
    }
}
