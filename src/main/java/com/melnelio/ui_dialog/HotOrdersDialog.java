/*
 * Shows a list of orders passed as JSON in the launching intent, lets the user pick one or choose
 * a pause length, and sends that choice through the shared Sender. Replies come back on Sender's
 * publish subject, filtered by the HOT_ORDERS_DIALOG tag and observed on the main thread, and
 * processingResponse acts on their "sts" code. A scheduled countdown closes the dialog after about
 * a minute. A new intent appends orders and restarts the countdown, and onDestroy stops the timer
 * and drops the subscription.
 */
package com.melnelio.ui_dialog;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melnelio.R;
import com.melnelio.adapters.HotOrdersDialogAdapter;
import com.melnelio.constants.Constants;
import com.melnelio.custom_classes.Toast;
import com.melnelio.log.Log;
import com.melnelio.model.HotOrderModel;
import com.melnelio.model.ResponseModel;
import com.melnelio.send_query.Requests;
import com.melnelio.send_query.Sender;
import com.melnelio.services.SoundUtil;
import com.melnelio.ui_activity.BaseActivity;
import com.melnelio.ui_activity.EnterActivity;
import com.melnelio.ui_activity.SMSOrdersActivity;
import com.melnelio.ui_dialog.main_dailogs.ChoiseDialog;
import com.melnelio.ui_dialog.main_dailogs.MessageDialog;
import com.melnelio.utils.MainActivityUtils;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Implements View.OnClickListener so the close, ok and cancel buttons registered in onCreate share
 * the single onClick switch.
 */
public class HotOrdersDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Used only as the log tag when addOrders logs the raw extra.
     */
    public static final String REQUEST_TAG = "HotOrdersDialogRequest";
    /**
     * Intent extra key whose value is a JSON array of HotOrderModel, read by addOrders from both
     * onCreate and onNewIntent.
     */
    public static final String EXTRA_ORDERS_LIST = "orders_list";

    private ProgressBar pr;
    private TextView autoClose;
    private Subscriber<ResponseModel> subscriber;
    private Gson gson = new Gson();
    private HotOrdersDialogAdapter adapter;
    private Handler mTimerHandler = new Handler();
    /**
     * The executor thread only schedules ticks; each tick is posted through mTimerHandler so the
     * label and finish() run on the thread that built the dialog.
     */
    private ScheduledExecutorService timer_ = Executors.newSingleThreadScheduledExecutor();
    /**
     * Seconds left before auto-close, read and changed only inside handler posts and resetTime.
     * Starting at 60, the label counts 60 down to 1 over about 60 seconds and the 61st tick calls
     * finish().
     */
    private int SEC_TO_CLOSE = 60;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_hot_orders);
        ListView listView = (ListView) findViewById(R.id.dialogMessListView);
        pr = (ProgressBar) findViewById(R.id.progressBar);
        autoClose = (TextView) findViewById(R.id.autoClose);
        findViewById(R.id.parent).setBackgroundResource(getCurrentTheme() == BaseActivity.THEME_DARK ?
                R.drawable.background_dialog_hot_order_dark : R.drawable.background_dialog_hot_order_light);
        findViewById(R.id.dialogMessCloseBtn).setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        // The adapter must exist before addOrders runs, because addOrders skips the data while
        // adapter is null.
        adapter = new HotOrdersDialogAdapter(getApplicationContext(), getCurrentTheme());
        listView.setAdapter(adapter);
        addOrders(getIntent());
        // A tap asks for confirmation first; only the positive button sends the request, with type
        // "46" and the tapped order's id as the second argument.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            final int ID_ORDER = adapter.getItem(position).getId();
            MessageDialog.Builder(this)
                    .title("Подтверждение")
                    .message("Выбрать заказ?")
                    .negativeButton("Отмена")
                    .positiveButton("Выбрать", (dialog, which) -> sendConfirmRequest("46", "" + ID_ORDER))
                    .build()
                    .show();
        });
        // Counts down once per second on the UI thread and closes the dialog at zero
        timer_.scheduleAtFixedRate(() -> mTimerHandler.post(() -> {
            if (SEC_TO_CLOSE > 0) {
                autoClose.setText("Автозакрытие через " + SEC_TO_CLOSE);
                SEC_TO_CLOSE--;
            } else finish();
        }), 1000, 1000, TimeUnit.MILLISECONDS);
        // onError and onCompleted are empty, so a failed stream shows nothing to the user and,
        // under RxJava 1 rules, ends this subscription.
        subscriber = new Subscriber<ResponseModel>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(ResponseModel responseModel) {
                if (responseModel.response != null) processingResponse(responseModel.response);
                else {
                    // A null response is silent when its status is WITHOUT_PROCESSING; any other
                    // null response shows a connection error toast.
                    if (responseModel.status != ResponseModel.STATUS.WITHOUT_PROCESSING)
                        Toast.show(HotOrdersDialog.this, "Ошибка подключения!", Toast.ERROR);
                }
            }
        };
        // Only events tagged HOT_ORDERS_DIALOG reach the subscriber, which is the tag
        // sendConfirmRequest attaches to its requests.
        Sender.newInstance().getPublishSubject()
                .filter(responseModel -> responseModel.TAG == Constants.Trans.HOT_ORDERS_DIALOG)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(subscriber);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        addOrders(intent);
        resetTime();
    }

    /**
     * Gson returns null for a missing extra, and an empty list is skipped too, so neither clears
     * or changes the adapter; non-empty data is appended rather than replacing the list.
     */
    private void addOrders(Intent intent) {
        Log.i(REQUEST_TAG, intent.getStringExtra(EXTRA_ORDERS_LIST));
        List<HotOrderModel> data = gson.fromJson(intent.getStringExtra(EXTRA_ORDERS_LIST),
                new TypeToken<List<HotOrderModel>>() {
                }.getType());
        if (adapter != null && data != null && data.size() > 0) adapter.addNewData(data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow stops further ticks, and unsubscribing stops replies from reaching a
        // destroyed dialog.
        timer_.shutdownNow();
        if (subscriber != null) subscriber.unsubscribe();
    }

    /**
     * Called on a new intent and when the server reports status 13 or 29, so the user gets a full
     * 60 seconds again.
     */
    public void resetTime() {
        SEC_TO_CLOSE = 60;
    }

    /**
     * The progress bar shown here is hidden again only in processingResponse, so it stays visible
     * until a tagged reply with a response body arrives.
     */
    private void sendConfirmRequest(String type, String status) {
        pr.setVisibility(View.VISIBLE);
        Sender.newInstance().send(this, Requests.confirmHotOrderRequest(this, type, status),
                Constants.Trans.HOT_ORDERS_DIALOG);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok:
                // Opens EnterActivity and closes this dialog without sending anything to the
                // server.
                startActivity(new Intent(this, EnterActivity.class));
                finish();
                break;
            case R.id.dialogMessCloseBtn:
                finish();
                break;
            case R.id.cancel:
                // The chosen item index is turned into minutes by getPauseMinByNumber and sent
                // with type "45"; for example "2 часа" is index 2, giving "120".
                ChoiseDialog.Builder(this)
                        .title("Приостановить")
                        .items("30 минут", "1 час", "2 часа", "4 часа", "8 часов", "1 день", "Выключить")
                        .setOnItemSelectedListener(what -> sendConfirmRequest("45", "" + getPauseMinByNumber(what)))
                        .build()
                        .show();
                break;
        }
    }

    /**
     * Once the dialog is finishing, late replies are ignored, including the progress bar update.
     */
    private void processingResponse(JSONObject jObj) {
        if (isFinishing()) return;
        pr.setVisibility(View.GONE);
        // Any exception thrown while handling the reply is swallowed, leaving the dialog open with
        // the progress bar already hidden.
        try {
            // A reply without "sts" yields -1 and falls to the default branch.
            int status = jObj.optInt("sts", -1);
            switch (status) {
                // Most codes close the dialog after an optional toast; 13 and 29 keep it open and
                // restart the countdown, and the default branch keeps it open without resetting
                // time.
                case 7:
                case 28:
                    Toast.show(this, "Заказ который Вы выбрали уже исполняется другим водителем!",
                            Toast.ERROR);
                    finish();
                    break;
                case 6:
                    Toast.showWithSound(this, "Вам уже было предложено выбрать заказ. " +
                            "Свяжитесь с логистом для получения заказа!", Toast.ERROR,
                            R.raw.alert, SoundUtil.TYPE_VIBRO.VIBRO_2);
                    finish();
                    break;
                case 16:
                    Toast.showWithSound(this, "Достигнуто максимальное количество открытых заказов, " +
                                    "свяжитесь с логистом для их закрытия и получения следующего заказа!",
                            Toast.ERROR, R.raw.alarm, SoundUtil.TYPE_VIBRO.VIBRO_4);
                    finish();
                    break;
                case 15:
                    Toast.showWithSound(this, "Вы уже получили заказ! Необходимо время, по истечении " +
                                    "которого можно получить следующий заказ. Свяжитесь с логистов для " +
                                    "получения другого заказа!",
                            Toast.ERROR, R.raw.alert, SoundUtil.TYPE_VIBRO.VIBRO_2);
                    finish();
                    break;
                case 48:
                    Toast.show(this, "Обнаружены не закрытые заказы! " +
                            "Невозможно взять горящий заказ!", Toast.ERROR);
                    finish();
                    break;
                case 17:
                    finish();
                    break;
                // The reply is stored through insertSMSToDB before SMSOrdersActivity is opened,
                // then this dialog closes.
                case 8:
                    Toast.showWithSound(this, "Вам отправлены детали заказа!",
                            Toast.INFO, R.raw.alert, SoundUtil.TYPE_VIBRO.VIBRO_2);
                    MainActivityUtils.insertSMSToDB(this, jObj);
                    Intent intentOpen = new Intent(this, SMSOrdersActivity.class);
                    intentOpen.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                    startActivity(intentOpen);
                    finish();
                    break;
                case 10:
                    Toast.showWithSound(this, "Необходимо обновить программу!",
                            Toast.INFO, R.raw.alarm, SoundUtil.TYPE_VIBRO.VIBRO_4);
                    finish();
                    break;
                case 13:
                case 29:
                    Toast.show(this, "Заказ, который Вы выбрали, редактируется в данный момент! " +
                            "Подождите и попробуйте выбрать его снова, либо выберите другой заказ!", Toast.ERROR);
                    resetTime();
                    break;
                case 69:
                    Toast.showWithSound(this, "Включить режим горящих заказов можно в <Настройках подбора>",
                            Toast.INFO, R.raw.alert, SoundUtil.TYPE_VIBRO.VIBRO_2);
                    finish();
                    break;
                default:
                    Toast.showWithSound(this, "Команда не распознана!", Toast.ERROR,
                            R.raw.alert, SoundUtil.TYPE_VIBRO.VIBRO_4);
                    break;
            }
        } catch (Exception ignore) {

        }
    }

    /**
     * Maps the ChoiseDialog item index to minutes in the order of the items list: index 3 gives 4
     * * 60 = 240, index 6, the last item, gives -2, and any other index gives 0.
     */
    private int getPauseMinByNumber(int number) {
        switch (number) {
            case 0:
                return 30;
            case 1:
                return 60;
            case 2:
                return 2 * 60;
            case 3:
                return 4 * 60;
            case 4:
                return 8 * 60;
            case 5:
                return 24 * 60;
            case 6:
                return -2;
            default:
                return 0;
        }
    }
}
