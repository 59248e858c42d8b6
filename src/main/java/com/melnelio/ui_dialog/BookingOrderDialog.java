/*
 * Shows a list of orders received as JSON in the launching intent and lets the user either confirm
 * the first order or pick one to book. Either choice sends a request through the shared Sender,
 * tagged BOOKING_DIALOG. Replies come back on Sender's publish subject and are filtered by that
 * tag. They are handled on the main thread, where the "sts" code picks a toast, a follow-up dialog
 * or closing. A background ticker posts every second to the main thread to count down an
 * auto-close timer. New intents delivered to the running dialog append orders and shorten the
 * countdown.
 */
package com.melnelio.ui_dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melnelio.R;
import com.melnelio.adapters.BookingOrderDialogAdapter;
import com.melnelio.constants.Constants;
import com.melnelio.custom_classes.Toast;
import com.melnelio.log.Log;
import com.melnelio.model.HotOrderModel;
import com.melnelio.model.ResponseModel;
import com.melnelio.send_query.Requests;
import com.melnelio.send_query.Sender;
import com.melnelio.services.SoundUtil;
import com.melnelio.ui_activity.BaseActivity;
import com.melnelio.ui_activity.SMSOrdersActivity;
import com.melnelio.ui_dialog.main_dailogs.MessageDialog;
import com.melnelio.utils.MainActivityUtils;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class BookingOrderDialog extends BaseDialog {

    private BookingOrderDialogAdapter adapter;
    private ProgressBar pr;
    private TextView autoClose;
    private Gson gson = new Gson();
    /**
     * Created on the thread running onCreate (the main thread), so posts from the timer thread run
     * UI updates there.
     */
    private Handler mTimerHandler = new Handler();
    /**
     * Single background thread that only produces ticks; it never touches views itself.
     */
    private ScheduledExecutorService timer_ = Executors.newSingleThreadScheduledExecutor();
    /**
     * Remaining seconds before auto-close: starts at 300 (5:00), and resetTime lowers it to 60. It
     * is read and decremented only inside updateAutoCloseText, which runs on the main thread.
     */
    private int SEC_TO_CLOSE = 300;
    public static final String REQUEST_TAG = "BookingOrderDialogRequest";

    public static final String EXTRA_IS_CONFIRM = "is_confirm";
    public static final String EXTRA_ORDERS_LIST = "orders_list";

    /**
     * Kept as a field so onDestroy can unsubscribe it from the shared publish subject.
     */
    private Subscriber<ResponseModel> subscriber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_hot_orders);
        ListView listView = (ListView) findViewById(R.id.dialogMessListView);
        pr = (ProgressBar) findViewById(R.id.progressBar);
        autoClose = (TextView) findViewById(R.id.autoClose);
        findViewById(R.id.parent).setBackgroundResource(
                getCurrentTheme() == BaseActivity.THEME_DARK ?
                        R.drawable.background_dialog_booking_order_dark :
                        R.drawable.background_dialog_booking_order_light);
        // True selects confirm mode (confirm or cancel the single shown order); false selects
        // booking mode (tap an order to book it, OK just closes).
        final boolean isConfirmOrder = getIntent().getBooleanExtra(EXTRA_IS_CONFIRM, false);

        ((TextView) findViewById(R.id.title)).setText(isConfirmOrder ? "Подтверждение заказа" : "Доступные заказы для бронирования");
        findViewById(R.id.dialogMessCloseBtn).setOnClickListener(v -> finish());
        Button ok = (Button) findViewById(R.id.ok);
        if (isConfirmOrder) {
            ok.setText("ПОДТВЕРДИТЬ");
            ok.setOnClickListener(v -> {
                // Confirm mode always acts on adapter position 0, so it needs at least one parsed
                // order; the second argument carries the order id.
                String orderId = adapter.getItem(0).getId() + "";
                sendConfirmRequest("56", orderId);
            });
        } else {
            ok.setText("ЗАКРЫТЬ");
            ok.setOnClickListener((view) -> {
                finish();
            });
        }
        Button cancel = (Button) findViewById(R.id.cancel);
        if (isConfirmOrder) {
            cancel.setText("ОТМЕНА");
            cancel.setOnClickListener(v -> finish());
        } else {
            cancel.setVisibility(View.GONE);
        }

        // The adapter must exist before addOrders runs, because addOrders silently drops data
        // while the adapter is null.
        adapter = new BookingOrderDialogAdapter(getApplicationContext(), isConfirmOrder, getCurrentTheme());
        listView.setAdapter(adapter);
        addOrders(getIntent());

        if (!isConfirmOrder) {

            listView.setOnItemClickListener((parent, view, position, id) -> {
                // The id is captured now so the booking request uses the tapped order even if the
                // list changes while the prompt is open.
                final int ID_ORDER = adapter.getItem(position).getId();
                MessageDialog.Builder(this)
                        .title("Подтверждение")
                        .message("Забронировать заказ?")
                        .negativeButton("Отмена")
                        .positiveButton("Забронировать", (dialog1, which) -> {
                            sendConfirmRequest("57", ID_ORDER + "");
                        }).build().show();
            });
        }

        // First tick after one second, then every second; the tick only forwards to the
        // main-thread handler.
        timer_.scheduleAtFixedRate(this::onTimerTick, 1000, 1000, TimeUnit.MILLISECONDS);
        subscriber = new Subscriber<ResponseModel>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(ResponseModel responseModel) {
                // A null response body means the request produced no JSON. The connection-error
                // toast is shown unless the status is WITHOUT_PROCESSING.
                if (responseModel.response != null) {
                    processingResponse(responseModel.response);
                } else {
                    if (responseModel.status != ResponseModel.STATUS.WITHOUT_PROCESSING) {
                        Toast.show(BookingOrderDialog.this, "Ошибка подключения!", Toast.ERROR);
                    }
                }
            }
        };

        // The subject is shared by all requests, so only replies tagged BOOKING_DIALOG pass.
        // observeOn moves delivery to the main thread before views are touched.
        Sender.newInstance().getPublishSubject()
                .filter(BookingOrderDialog::isBookingDialogResponse)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    final void onTimerTick() {
        mTimerHandler.post(this::updateAutoCloseText);
    }

    final void updateAutoCloseText() {
        if (SEC_TO_CLOSE > 0) {
            // Seconds within the minute, zero-padded below 10; for 65 this gives 65 - 1*60 = 5 and
            // the text "1:05", and for 300 it gives "5:00".
            int sec = SEC_TO_CLOSE - (SEC_TO_CLOSE / 60) * 60;
            autoClose.setText("Автозакрытие через " + (SEC_TO_CLOSE / 60) + ":" + (sec < 10 ? "0" + sec : sec));
            // Decremented after display, so the text shows 0:01 before the next tick finishes the
            // dialog.
            SEC_TO_CLOSE--;
        } else {
            finish();
        }
    }

    /**
     * Predicate for the response filter, comparing the reply's TAG with the tag passed in
     * sendConfirmRequest.
     */
    static Boolean isBookingDialogResponse(ResponseModel responseModel) {
        return responseModel.TAG == Constants.Trans.BOOKING_DIALOG;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Orders from a later intent are added to the current list rather than replacing it.
        addOrders(intent);
        // Each new batch restarts the countdown at 60 seconds, even if more time was left.
        resetTime();
    }

    private void addOrders(Intent intent) {
        Log.i(REQUEST_TAG, intent.getStringExtra(EXTRA_ORDERS_LIST));
        // Parses the JSON array extra into HotOrderModel objects; a missing extra leaves nothing
        // added.
        List<HotOrderModel> data = gson.fromJson(intent.getStringExtra(EXTRA_ORDERS_LIST), new TypeToken<List<HotOrderModel>>() {
        }.getType());
        // Null or empty lists are skipped, so an empty batch neither clears nor changes the list.
        if (adapter != null && data != null && data.size() > 0) {
            this.adapter.addNewData(data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the shared subject would keep delivering replies to a destroyed dialog.
        if (subscriber != null) subscriber.unsubscribe();
        /* останавливаем таймер автозакрытия */
        timer_.shutdownNow();
    }

    public void resetTime() {
        SEC_TO_CLOSE = 60;
    }

    /**
     * Shows the progress bar until a reply arrives; processingResponse hides it for any parsed
     * reply.
     */
    private void sendConfirmRequest(String type, String status) {
        pr.setVisibility(View.VISIBLE);
        // The BOOKING_DIALOG tag sent here is what isBookingDialogResponse matches on the way
        // back.
        Sender.newInstance().send(
                this,
                Requests.confirmBookingRequest(this, type, status),
                Constants.Trans.BOOKING_DIALOG);
    }

    private void processingResponse(JSONObject jObj) {
        // A reply can arrive after the timer or a button has already closed the dialog; it is then
        // ignored.
        if (isFinishing()) return;
        pr.setVisibility(View.GONE);
        Log.i(REQUEST_TAG, jObj.toString());
        try {
            // A missing or non-numeric "sts" gives -1 and falls through to the
            // unrecognized-command case.
            int status = jObj.optInt("sts", -1);
            switch (status) {
                case 7: /*уже выполняется другим водителем!*/
                case 28: /*уже выполняется другим водителем!*/
                    Toast.show(this, "Заказ который Вы выбрали уже исполняется другим водителем!", Toast.ERROR);
                    finish();
                    break;
                case 13: /*признак что идет редактирование заказа*/
                case 29: /*признак что идет редактирование заказа*/
                    Toast.show(this, "Заказ, который Вы выбрали, редактируется в данный момент! " +
                            "Подождите и попробуйте выбрать его снова, либо выберите другой заказ!", Toast.ERROR);
                    // The order is being edited, so the dialog stays open and the countdown
                    // restarts at 60 seconds to allow another try.
                    resetTime();
                    break;
                case 15:/*вы уже получили заказ*/
                    Toast.showWithSound(this, "Вы уже получили заказ! Необходимо время, по истечении которого можно получить следующий заказ. " +
                            "Свяжитесь с логистов для получения другого заказа!", Toast.ERROR, R.raw.alert, SoundUtil.TYPE_VIBRO.VIBRO_2);
                    finish();
                    break;

                case 16:  /* достигнут лимит открытых заказов */
                    Toast.showWithSound(this, "Достигнуто максимальное количество открытых заказов, " +
                                    "свяжитесь с логистом для их закрытия и получения следующего заказа!",
                            Toast.ERROR, R.raw.alarm, SoundUtil.TYPE_VIBRO.VIBRO_4);
                    finish();
                    break;

                case 48:  /* показываем информацию типа закрой сначала*/
                    Toast.show(this, "Обнаружены не закрытые заказы! Невозможно взять забронированный заказ!", Toast.ERROR);
                    finish();
                    break;

                case 17: /* 17 - грохнуть диалог*/
                    finish();
                    break;
                case 6:
                    Toast.showWithSound(this, "Вам уже было предложено выбрать заказ. Свяжитесь с логистом для получения заказа!", Toast.ERROR, R.raw.alert, SoundUtil.TYPE_VIBRO.VIBRO_2);
                    finish();
                    break;
                case 84:
                    // Successful booking: the dialog stays open behind this message, and its OK
                    // button closes it through onBookingDialogDismissed.
                    MessageDialog.Builder(this)
                            .title("Заказ забронирован")
                            .message("Вам необходимо будет за полчаса до заказа подтвердить бронирование, предварительно включив Диспетчер Плюс.")
                            .positiveButton("OK", this::onBookingDialogDismissed)
                            .build().show();

                    break;

                case 8: /* ура мы ее получили!*/
                    Toast.showWithSound(this, "Вам отправлены детали заказа!", Toast.INFO, R.raw.alert, SoundUtil.TYPE_VIBRO.VIBRO_2);
                    // The reply is stored before SMSOrdersActivity starts, so the activity can
                    // find the order details.
                    MainActivityUtils.insertSMSToDB(this, jObj);
                    Intent intentOpen = new Intent(this, SMSOrdersActivity.class);
                    // FLAG_ACTIVITY_FORWARD_RESULT passes any result request made to this dialog
                    // on to the opened activity.
                    intentOpen.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    startActivity(intentOpen);
                    finish();
                    break;

                case 10: /* message: "Необходимо обновить программу", закрываем диалог*/
                    Toast.showWithSound(this, "Необходимо обновить программу!", Toast.INFO, R.raw.alarm, SoundUtil.TYPE_VIBRO.VIBRO_4);
                    finish();
                    break;

                // Unknown codes leave the dialog open so the user can retry or pick another order.
                default:/*неизвестный статус*/
                    Toast.showWithSound(this, "Команда не распознана!", Toast.ERROR, R.raw.alert, SoundUtil.TYPE_VIBRO.VIBRO_4);
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Signature matches a dialog button click listener, so it can be passed as a method reference
     * for the "OK" button.
     */
    final void onBookingDialogDismissed(DialogInterface dialog, int which) {
        finish();
    }
}
