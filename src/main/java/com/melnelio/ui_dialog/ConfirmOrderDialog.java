/*
 * Shows the orders offered to the driver. ServiceBase stores an offer (sts 9/37/46) in the ORDERS
 * table and starts this dialog with pool 0; the main screen opens it again on resume while the
 * table holds orders. A pool above 0 (13: an order towards home) is handed to the poll through
 * WorkedData, which asks the server for such orders; the dialog waits until they arrive with the
 * next start. A tap on an order takes it with the command its type names ("3", or "25" for an
 * order of tomorrow) under ORDERS_ACTV; "Отказаться" declines the offer. The offer closes after
 * the seconds the server allows to view it (tTSO). Closing the offer empties the ORDERS table, so
 * the main screen does not show it again, and stops the repeated order sound.
 */
package com.melnelio.ui_dialog;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnelio.R;
import com.melnelio.adapters.OrdersAdapter;
import com.melnelio.constants.Constants;
import com.melnelio.custom_classes.Toast;
import com.melnelio.db.DBUtils;
import com.melnelio.model.OrderModel;
import com.melnelio.model.ResponseModel;
import com.melnelio.notify.Notify;
import com.melnelio.send_query.Requests;
import com.melnelio.send_query.Sender;
import com.melnelio.services.ServiceBase;
import com.melnelio.services.SoundUtil;
import com.melnelio.ui_activity.BaseActivity;
import com.melnelio.ui_activity.SMSOrdersActivity;
import com.melnelio.ui_dialog.main_dailogs.MessageDialog;
import com.melnelio.utils.MainActivityUtils;

import java.util.List;

import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class ConfirmOrderDialog extends BaseDialog {

    public static final String EXTRA_POOL = "pool";

    private OrdersAdapter adapter;
    private ProgressBar pr;
    private TextView title, autoClose;
    private Subscriber<ResponseModel> subscriber;
    private Handler handler = new Handler();
    /**
     * The moment (System.currentTimeMillis) the offer ends.
     */
    private long closeAt;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long sec = (closeAt - System.currentTimeMillis()) / 1000;
            if (sec <= 0) {
                closeOffer();
                return;
            }
            autoClose.setText("Автозакрытие через " + sec);
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_confirm_order);
        findViewById(R.id.parent).setBackgroundResource(getCurrentTheme() == BaseActivity.THEME_DARK ?
                R.drawable.background_dialog_hot_order_dark : R.drawable.background_dialog_hot_order_light);
        pr = (ProgressBar) findViewById(R.id.progressBar);
        title = (TextView) findViewById(R.id.title);
        autoClose = (TextView) findViewById(R.id.autoClose);
        findViewById(R.id.cancel).setOnClickListener(v -> closeOffer());

        ListView listView = (ListView) findViewById(R.id.dialogMessListView);
        adapter = new OrdersAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            final OrderModel order = adapter.getItem(position);
            if (order == null) return;
            MessageDialog.Builder(this)
                    .title("Подтверждение")
                    .message("Выбрать заказ?")
                    .negativeButton("Отмена")
                    .positiveButton("Выбрать", (dialog, which) -> {
                        pr.setVisibility(View.VISIBLE);
                        Sender.newInstance().send(this, Requests.command(this, order.getTypeSend(), "0",
                                Integer.toString(order.getId()), "", Constants.Trans.ORDERS_ACTV), Constants.Trans.ORDERS_ACTV);
                    })
                    .build()
                    .show();
        });

        subscriber = new Subscriber<ResponseModel>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(ResponseModel responseModel) {
                pr.setVisibility(View.GONE);
                if (responseModel.response != null) processingResponse(responseModel.response);
                else if (responseModel.status != ResponseModel.STATUS.WITHOUT_PROCESSING)
                    Toast.show(ConfirmOrderDialog.this, "Ошибка подключения!", Toast.ERROR);
            }
        };
        Sender.newInstance().getPublishSubject()
                .filter(responseModel -> responseModel.TAG == Constants.Trans.ORDERS_ACTV)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(subscriber);

        int pool = getIntent().getIntExtra(EXTRA_POOL, 0);
        if (pool > 0) {
            DBUtils.deleteAllFromOrders(this);
            ServiceBase.WorkedData.setAddedOrder(pool);
            ServiceBase.WorkedData.needUpdateIndeterminately();
        }
        showOrders(pool);
    }

    /**
     * A new offer reaching the open dialog replaces the shown orders and its time.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showOrders(intent.getIntExtra(EXTRA_POOL, 0));
    }

    private void showOrders(int pool) {
        List<OrderModel> orders = DBUtils.getOrders(this);
        if (orders != null && orders.size() > 0) {
            adapter.setData(orders);
            adapter.notifyDataSetChanged();
            title.setText("Новый заказ");
            pr.setVisibility(View.GONE);
            closeAt = System.currentTimeMillis()
                    + (ServiceBase.WorkedData.MAX_SECONDS_FOR_VIEW_ORDER - ServiceBase.WorkedData.secFromAddedNewOrder()) * 1000;
        } else if (pool > 0) {
            title.setText("Поиск заказа...");
            pr.setVisibility(View.VISIBLE);
            closeAt = System.currentTimeMillis() + ServiceBase.WorkedData.MAX_SECONDS_FOR_VIEW_ORDER * 1000;
        } else {
            finish();
            return;
        }
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    private void processingResponse(JSONObject jObj) {
        if (isFinishing()) return;
        switch (jObj.optInt("sts", -1)) {
            case 1:
                Toast.show(this, "Команда принята. Спасибо!", Toast.OK);
                closeOffer();
                break;
            case 8:
                Toast.showWithSound(this, "Вам отправлены детали заказа!", Toast.INFO, R.raw.alert, SoundUtil.TYPE_VIBRO.VIBRO_2);
                MainActivityUtils.insertSMSToDB(this, jObj);
                startActivity(new Intent(this, SMSOrdersActivity.class));
                closeOffer();
                break;
            case 7:
            case 28:
                Toast.show(this, "Заказ который Вы выбрали уже исполняется другим водителем!", Toast.ERROR);
                closeOffer();
                break;
            case 13:
            case 29:
                Toast.show(this, "Заказ, который Вы выбрали, редактируется в данный момент! " +
                        "Подождите и попробуйте выбрать его снова, либо выберите другой заказ!", Toast.ERROR);
                break;
            case 6:
                Toast.showWithSound(this, "Вам уже было предложено выбрать заказ. " +
                        "Свяжитесь с логистом для получения заказа!", Toast.ERROR, R.raw.alert, SoundUtil.TYPE_VIBRO.VIBRO_2);
                closeOffer();
                break;
            case 15:
                Toast.showWithSound(this, "Вы уже получили заказ! Необходимо время, по истечении " +
                        "которого можно получить следующий заказ.", Toast.ERROR, R.raw.alert, SoundUtil.TYPE_VIBRO.VIBRO_2);
                closeOffer();
                break;
            case 16:
                Toast.showWithSound(this, "Достигнуто максимальное количество открытых заказов, " +
                        "свяжитесь с логистом для их закрытия!", Toast.ERROR, R.raw.alarm, SoundUtil.TYPE_VIBRO.VIBRO_4);
                closeOffer();
                break;
            default:
                Toast.showWithSound(this, "Команда не распознана!", Toast.ERROR, R.raw.alert, SoundUtil.TYPE_VIBRO.VIBRO_4);
                break;
        }
    }

    /**
     * Ends the offer: the stored orders go, the order sound stops repeating and the dialog closes.
     */
    private void closeOffer() {
        handler.removeCallbacks(tick);
        DBUtils.deleteAllFromOrders(this);
        ServiceBase.WorkedData.setAddedOrder(-1);
        Notify.getInstance(this).cancel(Notify.Type.ORDER);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(tick);
        if (subscriber != null) subscriber.unsubscribe();
    }
}
