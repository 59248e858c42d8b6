/*
 * Runs the main screen's side of the server dialogue and its menu actions. UI handlers and timers
 * call send, which shows progress and hands Sender a command of up to four string fields tagged
 * MAIN_ACTV. The subscriber set up by subscrib receives replies on the main thread, passes
 * TCP-status replies to the presenter and feeds the rest into processingResponse, which switches
 * on the numeric "sts" field to show toasts and dialogs, play sounds or start activities. The
 * status menu, the reply handler and the broadcast receiver share state through
 * ServiceBase.WorkedData, Settings and MainActivity's static status. subscrib has to be active for
 * replies to reach this class, registerReceiver pairs with unregisterReceiver, and the constructor
 * must run on a thread with a Looper because it creates a Handler.
 */
package com.melnelio.inspectors;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.view.MenuItem;

import com.melnelio.R;
import com.melnelio.check.Check;
import com.melnelio.constants.Constants;
import com.melnelio.constants.Constants.Statuses.BaseTaxovichkofStatuses;
import com.melnelio.crash_processing.RoboErrorReporter;
import com.melnelio.crypter.Crypter;
import com.melnelio.crypter.Keyger;
import com.melnelio.custom_classes.Toast;
import com.melnelio.db.DBUtils;
import com.melnelio.db.Settings;
import com.melnelio.inspectors.interfaces.MainActivityPresenterInterface;
import com.melnelio.ipConfig.CheckServerExternally;
import com.melnelio.ipConfig.MServer;
import com.melnelio.location.MLocation;
import com.melnelio.log.Log;
import com.melnelio.model.ResponseModel;
import com.melnelio.send_query.Requests;
import com.melnelio.send_query.Sender;
import com.melnelio.services.ServiceBase;
import com.melnelio.services.SoundUtil;
import com.melnelio.ui_activity.AppSettingsActivity;
import com.melnelio.ui_activity.AutoInspectionActivity;
import com.melnelio.ui_activity.BalanceActivity;
import com.melnelio.ui_activity.CloseOrderActivity;
import com.melnelio.ui_activity.DynamicInfoActivity;
import com.melnelio.ui_activity.FeedbackActivity;
import com.melnelio.ui_activity.FuelCardsActivity;
import com.melnelio.ui_activity.GeozonesActivity;
import com.melnelio.ui_activity.MainActivity;
import com.melnelio.ui_activity.OpenShiftActivity;
import com.melnelio.ui_activity.OrderBookActivity;
import com.melnelio.ui_activity.SMSListActivity;
import com.melnelio.ui_activity.SMSOrdersActivity;
import com.melnelio.ui_activity.SOSSettingsActivity;
import com.melnelio.ui_activity.SettingsSelectionActivity;
import com.melnelio.ui_activity.TaximeterActivity;
import com.melnelio.ui_dialog.ConfirmOrderDialog;
import com.melnelio.ui_dialog.main_dailogs.ChoiseDialog;
import com.melnelio.ui_dialog.main_dailogs.MessageDialog;
import com.melnelio.utils.Cache;
import com.melnelio.utils.EditOrderUtils;
import com.melnelio.utils.MainActivityUtils;
import com.melnelio.utils.MapUtils;
import com.melnelio.utils.UpdateUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Has no UI of its own: every dialog, toast and activity start goes through the Context returned
 * by the presenter. That context therefore has to stay valid while the timers, the subscriber or
 * the receiver are active.
 */
public class MainActivityInspector {
    /**
     * Presenter callback that supplies the Context and the view updates; set once in the
     * constructor and read by every handler.
     */
    MainActivityPresenterInterface presenterInterface;

    public MainActivityInspector(MainActivityPresenterInterface presenterInterface) {
        this.presenterInterface = presenterInterface;
        // Bound to the constructing thread's Looper; the status timer posts onto it so send runs
        // on that thread rather than on the Timer thread.
        currentThreadHandler = new Handler();
    }

    /**
     * Polls the TCP status: after 1 s and then every 10 s it posts a send with withoutTransaction
     * true and the UPDATE_TCP_STATUS_TIMER action, so polls happen at 1 s, 11 s, 21 s and so on.
     */
    public void startUpdateStatusTimer() {
        updateTimer = new Timer();
        updateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                currentThreadHandler.post(() -> send(true, Constants.Actions.UPDATE_TCP_STATUS_TIMER));
            }
        }, 1000, 10000);
    }

    /**
     * Cancelling stops future runs. The field is cleared so a second stop does nothing and the
     * next start builds a fresh Timer, which it must because a cancelled java.util.Timer cannot
     * schedule again.
     */
    public void stopUpdateStatusTimer() {
        if (updateTimer != null) {
            updateTimer.cancel();
        }
        updateTimer = null;
    }

    /**
     * Counts seconds on a Timer thread and stops waiting once the count reaches
     * MainActivity.requestCounter * 10 + 1. With requestCounter 3 the limit is 31 ticks, about 31
     * s after start. On timeout it resets the counter, stops itself and reports a false service
     * status to the presenter.
     */
    public void startUpdateServiceRequestTimer() {
        updateServiceTimer = new Timer();
        updateServiceTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The counter is only reset on the timeout path, so a timer stopped early and
                // started again continues from the earlier count.
                servicerequestTimeSec++;
                if (servicerequestTimeSec >= MainActivity.requestCounter * 10 + 1) {
                    servicerequestTimeSec = 0;
                    // Cancelling the Timer from inside its own task lets the current run finish,
                    // so the presenter call below still happens.
                    stopUpdateServiceRequestTimer();
                    // Called on the Timer's background thread, not the main thread.
                    presenterInterface.updateServiceStatus(false);
                }
            }
        }, 1000, 1000);
    }

    /**
     * Same cancel-and-clear pattern as stopUpdateStatusTimer.
     */
    public void stopUpdateServiceRequestTimer() {
        if (updateServiceTimer != null) {
            updateServiceTimer.cancel();
        }
        updateServiceTimer = null;
    }


    /**
     * Builds a new Subscriber on each call and subscribes it to Sender's stream. The stream is
     * filtered to the two tags this class handles and observed on the Android main thread, so the
     * handlers can touch views.
     */
    public void subscrib() {
        subscriber = new Subscriber<ResponseModel>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                // The stream ends on an error: hide the progress and listen again for later replies
                e.printStackTrace();
                presenterInterface.setVisibleProgress(false);
                subscrib();
            }

            @Override
            public void onNext(ResponseModel responseModel) {
                presenterInterface.setVisibleProgress(false);
                // A reply with a JSON body is routed by TAG: UPDATE_TCP_STATUS goes to the
                // presenter's TCP indicator, and the only other tag that passes the filter,
                // MAIN_ACTV, goes into processingResponse.
                if (responseModel.response != null) {
                    if (responseModel.TAG == Constants.Trans.UPDATE_TCP_STATUS) {
                        presenterInterface.updateTCPState(responseModel.response);
                    } else {
                        Log.i("MainActivity", "response " + responseModel.response.toString());
                        processingResponse(responseModel.response);
                    }
                } else {
                    // Without a body, only MAIN_ACTV replies not marked WITHOUT_PROCESSING raise
                    // the connection-error toast; TCP-status replies without a body stay silent.
                    if ((responseModel.TAG == Constants.Trans.MAIN_ACTV) && (responseModel.status != ResponseModel.STATUS.WITHOUT_PROCESSING)) {
                        Toast.show(presenterInterface.getContext(), "Ошибка подключения!", Toast.ERROR);
                    }
                }
            }
        };
        Sender.newInstance().getPublishSubject().
                filter(responseModel -> responseModel.TAG == Constants.Trans.MAIN_ACTV ||
                        responseModel.TAG == Constants.Trans.UPDATE_TCP_STATUS)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(subscriber);
    }

    /**
     * Detaches the current subscriber, so subscrib must be called again to receive replies. Does
     * nothing if subscrib was never called.
     */
    public void unsubscrib() {
        if (subscriber != null)
            subscriber.unsubscribe();
    }

    /**
     * Sends as a normal transaction, with withoutTransaction false.
     */
    public void send(String... data) {
        send(false, data);
    }

    /**
     * Shows the progress indicator, then pads the varargs to four fields, using "" for any missing
     * one: send("6", "0", "0") becomes "6", "0", "0", "". Fields after the fourth are dropped.
     * Each request is tagged MAIN_ACTV so its reply passes the subscriber's filter, and the
     * progress is hidden again in onNext or onError.
     */
    public void send(boolean withoutTransaction, String... data) {
        presenterInterface.setVisibleProgress(true);
        Sender.newInstance().send(presenterInterface.getContext(), Requests.command(presenterInterface.getContext(),
                (data.length > 0) ? data[0] : "",
                (data.length > 1) ? data[1] : "",
                (data.length > 2) ? data[2] : "",
                (data.length > 3) ? data[3] : ""),
                Constants.Trans.MAIN_ACTV, withoutTransaction);
    }

    /**
     * Pads the fields the same way and also passes extra key-value parameters to Requests.command;
     * it uses Sender's overload without the transaction flag.
     */
    public void send(Map<String, String> addedParams, String... data) {
        presenterInterface.setVisibleProgress(true);
        Sender.newInstance().send(presenterInterface.getContext(), Requests.command(presenterInterface.getContext(),
                (data.length > 0) ? data[0] : "",
                (data.length > 1) ? data[1] : "",
                (data.length > 2) ? data[2] : "",
                (data.length > 3) ? data[3] : "", addedParams),
                Constants.Trans.MAIN_ACTV);
    }

    /**
     * Reacts to a tap on the status indicator according to the autopilot status held in
     * ServiceBase.WorkedData.
     */
    public void processingOnClickToStatus(Context ctx) {
        int sts = ServiceBase.WorkedData.getAutopilotStatus();
        // Statuses 3 to 8 inclusive are collapsed into 3 before the switch, so 6 is handled
        // exactly like 3; values of 9 and above keep their own value.
        if (sts >= 3 && sts < 9)
            sts = 3;
        // Copied into an effectively final local so the delayed lambda below can read it.
        int status = sts;
        // Read before the switch but used only by the default branch, to choose the message text.
        boolean isOpenMockLoc = MLocation.getInstance(ctx).isMockLocationEnabled();
        switch (status) {
            case BaseTaxovichkofStatuses.NO_COORDINATES:
            case BaseTaxovichkofStatuses.ENABLED_MOCK_LOCATION:
                try {
                    // After 3000 ms on a Handler of the calling thread, opens the developer
                    // settings screen for the mock-location status and the location-source
                    // settings screen otherwise.
                    new Handler().postDelayed(() -> {
                        ctx.startActivity(new Intent((status == BaseTaxovichkofStatuses.ENABLED_MOCK_LOCATION) ? "android.settings.APPLICATION_DEVELOPMENT_SETTINGS" : "android.settings.LOCATION_SOURCE_SETTINGS"));
                    }, 3000);
                } catch (Exception e) {

                }
                break;
            // Both inspection statuses open the same inspection screen.
            case BaseTaxovichkofStatuses.NEED_AUTO_INSPECTION:
            case BaseTaxovichkofStatuses.AUTO_INSPECTION_NOT_PASSED:
                ctx.startActivity(new Intent(ctx, AutoInspectionActivity.class));
                break;
            // A driver on break goes straight to the break menu, the same as menu item 1.
            case BaseTaxovichkofStatuses.BREAK:
                onClickMenuItem(1);
                break;
            case BaseTaxovichkofStatuses.CAR_IS_NOT_ON_THE_LINE:
                // Asks for confirmation first and sends command "47" only from the positive
                // button; cancelling sends nothing.
                MessageDialog.Builder(ctx)
                        .title("Подтверждение")
                        .message("Встать на линию?")
                        .negativeButton("Отмена")
                        .positiveButton("Встать", (dialog, which) -> {send("47", "0", "0", "");})
                        .build()
                        .show();
                break;
            default:
                // getMessForStatus supplies the title at index 0 and the message at index 1, shown
                // in a dialog without buttons.
                String ar[] = MainActivityUtils.getMessForStatus(status, isOpenMockLoc);
                MessageDialog.Builder(ctx)
                        .title(ar[0])
                        .message(ar[1])
                        .build()
                        .show();
                break;
        }
    }

    /**
     * Dispatches a drawer or toolbar menu id: negative ids and 0 to 14 map to dialogs, activities
     * or direct sends. Ids without a case, such as 11 or 15, do nothing. Several branches send
     * only from a dialog callback, so the request goes out after this method has returned.
     */
    public void onClickMenuItem(int id) {
        Context ctx = presenterInterface.getContext();
        switch (id){
            case -9:{ //SOS
                // When SOS is in any state other than disabled, the tap disables it locally, then
                // sends "62". When it is disabled, confirming only marks SOS as requested and
                // refreshes the button; nothing is sent from here.
                if(ServiceBase.SOSState.getStatus() != ServiceBase.SOSState.SOS_DISABLED){//выключение SOS
                    ServiceBase.SOSState.setStatus(ServiceBase.SOSState.SOS_DISABLED);
                    send("62", "0", "0", "");
                    Toast.show(ctx, "Выключение SOS", Toast.INFO);
                } else {//включение SOS
                    MessageDialog.Builder(ctx)
                        .title("Включить сигнал SOS?")
                        .message("Внимание! При ложном включении вы будите оштрафованы!")
                        .positiveButton("Включить",
                                (dialog, which) -> {
                                    ServiceBase.SOSState.setStatus(ServiceBase.SOSState.SOS_REQURED_ENABLED);
                                    presenterInterface.updateSOSButtonView();
                                })
                        .negativeButton("Отмена")
                        .build()
                        .show();
                }
                break;
            }
            // Offers two paths. The positive button sends "45" and silences the "sound_3" setting
            // while the app keeps running; the negative button logs out locally.
            case -8: { //exit
                MessageDialog.Builder(ctx)
                        .title("Выход")
                        .message("Оставить горящие заказы?")
                        .positiveButton("Оставить",
                                (dialog, which) -> {
                                    send("45", "0", "0", "");
                                    Settings.setSetting("sound_3", "silence");
                                    Toast.show(ctx, "Выход, только горящие заказы...", Toast.INFO);
                                })
                        .negativeButton("Выход",
                                (dialog, which) -> {
                                    // Logout order: clear the cache, delete stored SMS unless
                                    // isOwnerDriver is true, blank the saved phone number,
                                    // broadcast the stop-service action, clear Keyger, then finish
                                    // the activity if the context is one.
                                    Cache.clearCache(ctx);
                                    if (!isOwnerDriver())
                                        DBUtils.deleteAllSMS(ctx);
                                    Settings.setSetting("phoneNumber", "");
                                    ctx.sendBroadcast(new Intent(ServiceBase.ACTION_STOP_SERVICE));
                                    Keyger.clear();
                                    if (ctx instanceof Activity)
                                        ((Activity) ctx).finish();
                                    Toast.show(ctx, "Выход...", Toast.INFO);
                                })
                        .build()
                        .show();
                break;
            }
            // Ids -7 and 5 open the same dynamic info screen with page "39" and "38" respectively.
            case -7: {
                ctx.startActivity(new Intent(ctx, DynamicInfoActivity.class).putExtra("page", "39"));
                break;
            }
            case -6: { //SOS settings
                ctx.startActivity(new Intent(ctx, SOSSettingsActivity.class));
                break;
            }
            case -5: { //setting
                ctx.startActivity(new Intent(ctx, AppSettingsActivity.class));
                break;
            }
            case -4: { //feedback
                presenterInterface.getContext().startActivity(new Intent(presenterInterface.getContext(), FeedbackActivity.class));
                break;
            }
            // Also the target of reply status 17. On break it shows the break menu; otherwise it
            // shows the status chooser built from the current status.
            case -3: { //status with add pause
                if (ServiceBase.WorkedData.getAutopilotStatus() == BaseTaxovichkofStatuses.BREAK)
                    onClickMenuItem(1);
                else
                    showChoiseStatusDialog();
                break;
            }
            // Sends "26" directly; the status chooser sends the same command before switching to
            // CLIENT_IN_CAR.
            case -2: {
                send("26", "0", "0", "");
                break;
            }
            case -1: { //orders on offline
                ctx.startActivity(new Intent(ctx, SMSOrdersActivity.class));
                break;
            }
            // The selected index picks the command: 0 (open shift) sends "53" and 1 (close shift)
            // sends "19".
            case 0: {//work with shift
                ChoiseDialog.Builder(ctx)
                        .title("Управление сменой")
                        .items("Открыть смену", "Закрыть смену")
                        .setOnItemSelectedListener((what) -> {
                            send(what == 0 ? "53" : "19", "0", "0", "");
                        })
                        .build()
                        .show();
                break;
            }
            // Both choices send "40"; the second field is "0" to open a break and "1" to close it.
            case 1: { //work with pause
                ChoiseDialog.Builder(ctx)
                        .title("Управление перерывом")
                        .items("Открыть перерыв", "Закрыть перерыв")
                        .setOnItemSelectedListener((what) -> {
                            send("40", what == 0 ? "0" : "1", "0", "");
                        })
                        .build()
                        .show();
                break;
            }
            case 2: {
                send("32", "0", "0", "");
                break;
            }
            case 3: { //offline orders
                ctx.startActivity(new Intent(ctx, SMSListActivity.class));
                break;
            }
            // Index 0 (manager) sends "33" and index 1 (support) sends "34".
            case 4: { //call to manager or callcenter
                ChoiseDialog.Builder(ctx)
                        .title("Выберите телефон")
                        .items("Позвонить логисту", "Позвонить в техподдержку")
                        .setOnItemSelectedListener((what) -> {
                            send(what == 0 ? "33" : "34", "0", "0", "");
                        })
                        .build()
                        .show();
                break;
            }
            case 5: {
                ctx.startActivity(new Intent(ctx, DynamicInfoActivity.class).putExtra("page", "38"));
                break;
            }
            // Command "55" is sent only when isOwnerDriver is true, that is when IS_OUR_PHONE is
            // "0" or unset. The fourth field is passed explicitly as null rather than padded with
            // "".
            case 6: {
                if (isOwnerDriver()) {//является ли выделенным водителем
                    send("55", "0", "0", null);
                } else {
                    MessageDialog.Builder(ctx).title("Ошибка").message("Данная функция для Вас недоступна!").build().show();
                }
                break;
            }
            // The taximeter opens only while the status is CLIENT_IN_CAR, BY_ROUTE or BY_ROUTE2.
            // processingWithStatus allows only CLIENT_IN_CAR for the same screen.
            case 7: { //open taximeter
                if (ServiceBase.WorkedData.getAutopilotStatus() == BaseTaxovichkofStatuses.CLIENT_IN_CAR || ServiceBase.WorkedData.getAutopilotStatus() == BaseTaxovichkofStatuses.BY_ROUTE || ServiceBase.WorkedData.getAutopilotStatus() == BaseTaxovichkofStatuses.BY_ROUTE2)
                    presenterInterface.getContext().startActivity(new Intent(presenterInterface.getContext(), TaximeterActivity.class));
                else
                    showNoOpenTaximeterError();
                break;
            }
            case 8: { //app settings selection
                ctx.startActivity(new Intent(ctx, SettingsSelectionActivity.class));
                break;
            }
            // Uses the same isOwnerDriver gate as item 6.
            case 9: { //geozones
                if (isOwnerDriver()) //является ли выделенным водителем
                    ctx.startActivity(new Intent(ctx, GeozonesActivity.class));
                else
                    MessageDialog.Builder(ctx).title("Ошибка").message("Данная функция для Вас недоступна!").build().show();
                break;
            }
            case 10: {
                send("42", "0", "0", "");
                break;
            }
            case 12: { //choise theme
                presenterInterface.showChoiseThemeDialog();
                break;
            }
            case 13: {
                ctx.startActivity(new Intent(ctx, FuelCardsActivity.class));
                break;
            }
            // The chosen index goes out as the extra parameter "ct" with command "77" (0 call, 1
            // message). The handler for reply status 112 branches on a "ct" field in the same way.
            // This is the last case, so it ends the switch without a break.
            case 14: {
                ChoiseDialog.Builder(ctx)
                        .title("Выберите действие")
                        .items("Позвонить", "Отправить сообщение")
                        .setOnItemSelectedListener((what) -> {
                            HashMap<String, String> data = new HashMap<String, String>() {{
                                put("ct", String.valueOf(what)); //0 - call, 1 - message
                            }};
                            send(data, "77", "0", "0", "");
                        }).build().show();
            }
        }
    }

    /**
     * True when the IS_OUR_PHONE setting is "0", including when it is unset because "0" is the
     * default; any other value, such as "1", gives false.
     */
    public boolean isOwnerDriver(){
        return Settings.getString("IS_OUR_PHONE", "0").equals("0");
    }

    /**
     * Turns the server's "sts" code into user feedback. A missing or non-integer "sts" becomes -1
     * and falls to the default branch, which reports an unrecognised command. Many branches also
     * play the alert sound with a vibration pattern. Most codes are compared as raw integers; a
     * few use names from Constants.Statuses.
     */
    private void processingResponse(JSONObject jObj){
        if(jObj == null){
            Toast.show(presenterInterface.getContext(), "Получен пустой ответ!", Toast.ERROR);
            return;
        }
        Log.i("MainActivityInspector", jObj.toString());
        presenterInterface.setVisibleProgress(false);
        int status = jObj.optInt("sts", -1);
        switch (status) {
            // Code 0 means the server did not accept the command.
            case 0: {//если состояние сервера 0 то значит что запрос не принят
                Toast.show(presenterInterface.getContext(), "Команда не принята!", Toast.ERROR);
                SoundUtil.requestPlay(presenterInterface.getContext(), R.raw.alert, 70, SoundUtil.TYPE_VIBRO.VIBRO_2);
                break;
            }
            // Codes 1 and 30 both mean accepted; 30 adds a hint to open a shift before choosing
            // orders.
            case 1:
            case 30: { //1 - если состояние сервера 1 то команда принята
                if (status == 1) {
                    Toast.show(presenterInterface.getContext(), "Команда принята. Спасибо!", Toast.OK);
                } else {
                    Toast.show(presenterInterface.getContext(), "Команда принята. Для выбора заказов откройте смену!", Toast.OK);
                }
                SoundUtil.requestPlay(presenterInterface.getContext(), R.raw.alert, 70, SoundUtil.TYPE_VIBRO.VIBRO_2);
                break;
            }
            // Code 2 asks the driver to choose an order; 7 and 28 mean the order is already taken;
            // 13 and 29 mean it is being edited. Code 27 shows no toast and only plays the alert.
            case 2:
            case 7:
            case 13:
            case 27:
            case 29:
            case 28: {//2 - выбор заказа, остальные - заказ уже занят или редактируется
                if (status == 2)
                    Toast.show(presenterInterface.getContext(), "Выберите заказ!", Toast.INFO);
                else if (status == 7 || status == 28)
                    Toast.show(presenterInterface.getContext(), "Заказ который Вы выбрали уже исполняется другим водителем, выберите другой!", Toast.ERROR);
                else if (status == 13 || status == 29)
                    Toast.show(presenterInterface.getContext(), "Заказ который Вы выбрали редактируется в данный момент! Подождите и попробуйте выбрать его снова, либо выберите другой заказ!", Toast.ERROR);
                SoundUtil.requestPlay(presenterInterface.getContext(), R.raw.alert, 70, SoundUtil.TYPE_VIBRO.VIBRO_2);
                // isOrders ends up true only when "orders" exists and has at least one element.
                // For code 7 with an empty or absent list, "11" is sent, padded to four fields. A
                // non-array "orders" throws into the catch, which shows and logs the parse error.
                boolean isOrders = false;
                try {
                    if (jObj.has("orders")) {//есть ли пришедшие заказы
                        JSONArray jsonItem = jObj.getJSONArray("orders");
                        for (int i = 0; i < jsonItem.length(); i++) {
                            isOrders = true;
                        }
                    }
                    if (status == 7 && !isOrders)
                        send("11", "0", "0");
                } catch (final Exception e) {
                    Toast.show(presenterInterface.getContext(), "Ошибка парсера JSONObject в получении заказа. Код 5: " + e.toString(), Toast.ERROR);
                    RoboErrorReporter.writeToFile("Ошибка парсера JSONObject в получении заказа. Код 5: " + e.toString(), presenterInterface.getContext());
                }
                break;
            }
            // Offers automatic waiting for an order: the positive button sends "6" and the
            // negative button sends "7".
            case 3:
            case 5: {
                SoundUtil.requestPlay(presenterInterface.getContext(), R.raw.alert, 70, SoundUtil.TYPE_VIBRO.VIBRO_2);
                MessageDialog.Builder(presenterInterface.getContext())
                        .title("Подходящих заказов нет на данный момент!")
                        .message("Установить автоматическое ожидание заказа?")
                        .positiveButton("Установить", (dialog, which) -> {send("6", "0", "0");})
                        .negativeButton("Отмена", (dialog, which) -> {send("7", "0", "0");})
                        .build().show();
                break;
            }
            // Code 4: the dispatcher has no position for the vehicle.
            case 4: { //если у диспетчера нет данных по местоопределению авто
                SoundUtil.requestPlay(presenterInterface.getContext(), R.raw.alert, 70, SoundUtil.TYPE_VIBRO.VIBRO_2);
                MessageDialog.Builder(presenterInterface.getContext()).title("Внимание").message("Ваше месторасположение не было определено").build().show();
                break;
            }
            case 60: { //смена режима работы(личный, специальный и т.д)
                SoundUtil.requestPlay(presenterInterface.getContext(), R.raw.alert, 70, SoundUtil.TYPE_VIBRO.VIBRO_2);
                // When both "type_auto_curr" and "tac" are present, "tac" wins because it is read
                // second, and with neither field -1 is stored. For example
                // {"type_auto_curr":2,"tac":5} stores 5.
                int type_auto = -1;
                if (jObj.has("type_auto_curr")) {
                    type_auto = jObj.optInt("type_auto_curr", -1);
                }
                if (jObj.has("tac")) {
                    type_auto = jObj.optInt("tac", -1);
                }
                ServiceBase.WorkedData.setCurrTypeAuto(type_auto);
                presenterInterface.notifyAutoTypeIsChanged();
                ServiceBase.WorkedData.needUpdateIndeterminately();
                break;
            }
            case 6: {
                Toast.show(presenterInterface.getContext(), "Вам уже было предложено выбрать заказ. Свяжитесь с логистом для получения заказа!", Toast.ERROR);
                SoundUtil.requestPlay(presenterInterface.getContext(), R.raw.alert, 70, SoundUtil.TYPE_VIBRO.VIBRO_2);
                break;
            }
            // Each element of "orders" becomes an SMS row, with "A_IN" as the message text and
            // "DIST" as the phone. If a field is missing, the rows already inserted stay and the
            // break skips opening the SMS orders screen. Without "orders", the screen still opens.
            case 8: {//если пришло СМС сообщение
                Toast.show(presenterInterface.getContext(), "Вам отправлено СМС с заказом!", Toast.INFO);
                SoundUtil.requestPlay(presenterInterface.getContext(), R.raw.alert, 70, SoundUtil.TYPE_VIBRO.VIBRO_2);
                try {
                    if (jObj.has("orders")) {
                        JSONArray jsonItem = jObj.getJSONArray("orders");
                        for (int i = 0; i < jsonItem.length(); i++) {
                            String ID, DAT, MSG, PHONE;
                            JSONObject c = jsonItem.getJSONObject(i);
                            ID = c.getString("ID");
                            DAT = c.getString("DAT");
                            MSG = c.getString("A_IN");
                            PHONE = c.getString("DIST");
                            DBUtils.insertSms(presenterInterface.getContext(), ID, MSG, DAT, PHONE);
                        }
                    }
                } catch (final Exception e) {
                    Toast.show(presenterInterface.getContext(), "Ошибка парсера JSONObject в получении заказа. Код 6: " + e.toString(), Toast.ERROR);
                    RoboErrorReporter.writeToFile("Ошибка парсера JSONObject в получении заказа. Код 6: " + e.toString(), presenterInterface.getContext());
                    break;
                }
                presenterInterface.getContext().startActivity(new Intent(presenterInterface.getContext(), SMSOrdersActivity.class));
                break;
            }
            case 10: {//необходимо обновить программу
                Toast.show(presenterInterface.getContext(), "Необходимо обновить программу!", Toast.INFO);
                SoundUtil.requestPlay(presenterInterface.getContext(), R.raw.alarm, 70, SoundUtil.TYPE_VIBRO.VIBRO_4);
                // Downloads the update into "/download" as ACA.apk through MainActivity's
                // updateUtils, so the presenter's context must be the MainActivity because of the
                // cast. The URL is the server URL with ".php" replaced by "_down.php" plus a fixed
                // query, the same one installPackage uses for UPGRADE_APP.
                MainActivity.updateUtils.update((MainActivity) presenterInterface.getContext(),
                        MServer.newInstance().getURL(presenterInterface.getContext()).replace(".php", "_down.php") + "?userNm=346346345&pass=DOWNLOAD_PASS&realPhone=234534534234",
                        "/download",
                        "ACA.apk",
                        "Ждите..идет закачка...\nПосле завершения скачивания откроется программа переустановки программы.\nНажимайте везде далее и подтверждайте действия программы!",
                        true
                );
                break;
            }
            case 11: { // если мы ожидаем заказ
                SoundUtil.requestPlay(presenterInterface.getContext(), R.raw.alert, 70, SoundUtil.TYPE_VIBRO.VIBRO_2);
                Toast.show(presenterInterface.getContext(), "Ожидайте заказа...", Toast.INFO);
                break;
            }
            case 12: { // мониторинг заказов остановлен
                SoundUtil.requestPlay(presenterInterface.getContext(), R.raw.alert, 70, SoundUtil.TYPE_VIBRO.VIBRO_2);
                Toast.show(presenterInterface.getContext(), "Мониторинг заказов остановлен!", Toast.INFO);
                break;
            }
            // Codes 16, 24, 40, 42 and 43, and the failure paths of ORDER_ROUTE, use the alarm
            // sound with the stronger vibration pattern; most other codes use the alert sound.
            case 16: { //достигнут максимум открытых заказов
                SoundUtil.requestPlay(presenterInterface.getContext(), R.raw.alarm, 70, SoundUtil.TYPE_VIBRO.VIBRO_4);
                Toast.show(presenterInterface.getContext(), "Достигнуто максимальное количество открытых заказов, свяжитесь с логистом для их закрытия и получения следующего заказа!", Toast.ERROR);
                break;
            }
            case 15: {//часто обращались
                SoundUtil.requestPlay(presenterInterface.getContext(), R.raw.alert, 70, SoundUtil.TYPE_VIBRO.VIBRO_2);
                Toast.show(presenterInterface.getContext(), "Вы уже получили заказ! Необходимо время, по истечении которого можно получить следующий заказ. Свяжитесь с логистов для получения другого заказа!", Toast.ERROR);
                break;
            }
            // Reuses the menu handler: -3 shows the break menu or the status chooser, depending on
            // the current status.
            case 17: {//показать выбор статуса
                onClickMenuItem(-3);
                break;
            }
            case 18: {//если логист отпустил водителя домой
                SoundUtil.requestPlay(presenterInterface.getContext(), R.raw.alert, 70, SoundUtil.TYPE_VIBRO.VIBRO_2);
                MessageDialog.Builder(presenterInterface.getContext()).title("Команда одобрена").message("Логист отпустил Вас домой. Вы можете еще поработать или закрыть смену!").build().show();
                break;
            }
            case 20: {
                SoundUtil.requestPlay(presenterInterface.getContext(), R.raw.alert, 70, SoundUtil.TYPE_VIBRO.VIBRO_2);
                Toast.show(presenterInterface.getContext(), "Ваша команда принята! Ожидайте ответа логиста!", Toast.OK);
                break;
            }
            case 21: {// у водителя не открыта смена
                SoundUtil.requestPlay(presenterInterface.getContext(), R.raw.alert, 70, SoundUtil.TYPE_VIBRO.VIBRO_2);
                Toast.show(presenterInterface.getContext(), "У Вас не открыта смена!", Toast.ERROR);
                break;
            }
            case 22: {// команда отклонена
                SoundUtil.requestPlay(presenterInterface.getContext(), R.raw.alert, 70, SoundUtil.TYPE_VIBRO.VIBRO_2);
                MessageDialog.Builder(presenterInterface.getContext()).title("Команда отклонена").message("Пожалуйста, продолжайте выполнять заказы!").build().show();
                break;
            }
            case 23: { //если заказов нет подходящих по времени подачи
                SoundUtil.requestPlay(presenterInterface.getContext(), R.raw.alert, 70, SoundUtil.TYPE_VIBRO.VIBRO_2);
                MessageDialog.Builder(presenterInterface.getContext()).title("Результат поиска").message("Нет подходящих заказов по времени подачи!").build().show();
                break;
            }
            case 24: {
                SoundUtil.requestPlay(presenterInterface.getContext(), R.raw.alarm, 70, SoundUtil.TYPE_VIBRO.VIBRO_4);
                Toast.show(presenterInterface.getContext(), "Координата авто не определена!", Toast.ERROR);
                break;
            }
            case 25: { //нет заказов с адресом разгрузки рядом с домом
                SoundUtil.requestPlay(presenterInterface.getContext(), R.raw.alert, 70, SoundUtil.TYPE_VIBRO.VIBRO_2);
                MessageDialog.Builder(presenterInterface.getContext()).title("Результат поиска").message("Нет заказов с адресом разгрузки поблизости с домом!").build().show();
                break;
            }
            case 26: { //не определена ночная стоянка
                SoundUtil.requestPlay(presenterInterface.getContext(), R.raw.alert, 70, SoundUtil.TYPE_VIBRO.VIBRO_2);
                MessageDialog.Builder(presenterInterface.getContext()).title("Результат поиска").message("Не определена ночная стоянка! Сообщите логисту свою ночную стоянку!").build().show();
                break;
            }
            // Codes 23, 25, 26 and 32 share the "search result" title and differ only in message.
            case 32: { //ошибка получения местоопределения авто
                SoundUtil.requestPlay(presenterInterface.getContext(), R.raw.alert, 70, SoundUtil.TYPE_VIBRO.VIBRO_2);
                MessageDialog.Builder(presenterInterface.getContext()).title("Результат поиска").message("Ваше текущее местоположение не определено! Повторите попытку чуть позже!").build().show();
                break;
            }
            case 39: { //close shift
                // The message depends only on whether the current status is NOT_ARRIVED.
                if (ServiceBase.WorkedData.getAutopilotStatus() == BaseTaxovichkofStatuses.NOT_ARRIVED) {
                    MessageDialog.Builder(presenterInterface.getContext()).title("Команда одобрена").message("Ваша смена будет закрыта после завершения всех заказов, приятного отдыха!").build().show();
                } else
                    MessageDialog.Builder(presenterInterface.getContext()).title("Команда одобрена").message("Ваша смена закрыта, приятного отдыха!").build().show();
                ServiceBase.WorkedData.needUpdateIndeterminately();
                // Mode 0 is private mode. commit writes "datPr" = "0" synchronously, so the value
                // is stored before the method returns.
                SharedPreferences sPref = presenterInterface.getContext().getSharedPreferences("sett", 0);
                SharedPreferences.Editor ed = sPref.edit();
                ed.putString("datPr", "0");
                ed.commit();
                break;
            }
            case 40: { //if not in line
                SoundUtil.requestPlay(presenterInterface.getContext(), R.raw.alarm, 70, SoundUtil.TYPE_VIBRO.VIBRO_4);
                MessageDialog.Builder(presenterInterface.getContext()).title("Внимание!").message("Авто не на линии, либо Вы не установлены на авто! Свяжитесь с логистом!").build().show();
                break;
            }
            case Constants.Statuses.ORDER_ROUTE: { //мы получили координаты адреса назначения
                // Requires a nonzero vehicle position first. Each order adds its "A_IN" address
                // and an "X;Y" string to two parallel lists, so X 59.93 and Y 30.31 give
                // "59.93;30.31". Only the last order's values stay in x_ and y_, so the chooser
                // appears when that last pair is nonzero. Orders read before a parse failure can
                // still be offered.
                if (ServiceBase.getLatDouble(true) != 0 && ServiceBase.getLngDouble(true) != 0) {
                    double x_ = 0, y_ = 0;
                    final ArrayList<String> addresses = new ArrayList<>();
                    final ArrayList<String> coords = new ArrayList<>();
                    try {
                        if (jObj.has("orders")) {
                            JSONArray jsonItem = jObj.getJSONArray("orders");
                            for (int i = 0; i < jsonItem.length(); i++) {
                                JSONObject c = jsonItem.getJSONObject(i);
                                final String A_IN = c.getString("A_IN");
                                x_ = c.getDouble("X");
                                y_ = c.getDouble("Y");
                                addresses.add(A_IN);
                                coords.add(Double.toString(x_) + ";" + Double.toString(y_));
                            }
                        }
                    } catch (Exception e) {
                        RoboErrorReporter.writeToFile("Ошибка при получении адресов: " + e.toString(), presenterInterface.getContext());
                    }
                    if (x_ != 0 && y_ != 0 && addresses.size() == coords.size()) {
                        SoundUtil.requestPlay(presenterInterface.getContext(), R.raw.alert, 70, SoundUtil.TYPE_VIBRO.VIBRO_2);
                        ChoiseDialog.Builder(presenterInterface.getContext())
                                .title("Выберите адрес к которому хотите следовать")
                                .items(addresses)
                                .setOnItemSelectedListener((int what) -> {
                                    // The chosen index selects the matching coordinate string,
                                    // which is split back into two text parts for
                                    // MapUtils.buildRoute; a string without ";" is ignored.
                                    String[] location = coords.get(what).split(";");
                                    if (location.length > 1)
                                        MapUtils.buildRoute(presenterInterface.getContext(), location[0], location[1]);
                                })
                                .build().show();
                    } else {
                        SoundUtil.requestPlay(presenterInterface.getContext(), R.raw.alarm, 70, SoundUtil.TYPE_VIBRO.VIBRO_4);
                        MessageDialog.Builder(presenterInterface.getContext()).title("Внимание!").message("Координаты адреса назначения не определены!").build().show();
                    }
                } else {
                    SoundUtil.requestPlay(presenterInterface.getContext(), R.raw.alarm, 70, SoundUtil.TYPE_VIBRO.VIBRO_4);
                    MessageDialog.Builder(presenterInterface.getContext()).title("Внимание!").message("Не определена координата авто!").build().show();
                }
                break;
            }
            case 42: { //координаты адреса назначения не определены
                SoundUtil.requestPlay(presenterInterface.getContext(), R.raw.alarm, 70, SoundUtil.TYPE_VIBRO.VIBRO_4);
                MessageDialog.Builder(presenterInterface.getContext()).title("Внимание!").message("Координаты адреса назначения не определены!").build().show();
                break;
            }
            case 43: {//нет заказов
                SoundUtil.requestPlay(presenterInterface.getContext(), R.raw.alarm, 70, SoundUtil.TYPE_VIBRO.VIBRO_4);
                MessageDialog.Builder(presenterInterface.getContext()).title("Внимание!").message("У Вас нет заказа!").build().show();
                break;
            }
            // Only the first order is used: its "DIST", "A_OUT_1" and "ID" are passed to
            // CloseOrderActivity as C_AUTO, FULL_PRICE and ID_ORDER, each defaulting to "" when
            // absent. An empty array opens nothing.
            case 48: { //открытие формы закрытия заказа
                try {
                    if (jObj.has("orders")) {
                        JSONArray jsonItem = jObj.getJSONArray("orders");
                        if (jsonItem.length() > 0) {
                            JSONObject c = jsonItem.getJSONObject(0);
                            presenterInterface.getContext().startActivity(new Intent(presenterInterface.getContext(), CloseOrderActivity.class)
                                    .putExtra("C_AUTO", c.optString("DIST", ""))
                                    .putExtra("FULL_PRICE", c.optString("A_OUT_1", ""))
                                    .putExtra("ID_ORDER", c.optString("ID", ""))
                            );
                        }
                    }
                } catch (Exception e) {
                    RoboErrorReporter.writeToFile("Ошибка JSON parser on closing order: " + e.toString(), presenterInterface.getContext());
                }
                break;
            }
            // Code 49 only plays the alert and requests a status refresh.
            case 49: {
                SoundUtil.requestPlay(presenterInterface.getContext(), R.raw.alert, 70, SoundUtil.TYPE_VIBRO.VIBRO_2);
                ServiceBase.WorkedData.needUpdateIndeterminately();
                break;
            }
            case 50: { //установка выбранного статуса
                SoundUtil.requestPlay(presenterInterface.getContext(), R.raw.alert, 70, SoundUtil.TYPE_VIBRO.VIBRO_2);
                // Reads back the status the chooser stored through MainActivity.setStatusOnChanged
                // and sends it with command "2"; a stored 0 first shows the order-closed toast.
                int usts = MainActivity.getStatusOnChanged();
                if (usts == 0)
                    Toast.show(presenterInterface.getContext(), "Заказ успешно закрыт. Установка статуса свободен...", Toast.OK);
                send("2", Integer.toString(usts), "0");
                break;
            }
            case 51: { //расчитана сдача
                SoundUtil.requestPlay(presenterInterface.getContext(), R.raw.alert, 70, SoundUtil.TYPE_VIBRO.VIBRO_2);
                // -1 marks a missing "sdacha" field; any other value, including 0, is shown as the
                // amount.
                int sdacha = jObj.optInt("sdacha", -1);
                if (sdacha != -1) {
                    MessageDialog.Builder(presenterInterface.getContext()).title("Сдача").message("Необходимо сдать: " + Integer.toString(sdacha)).build().show();
                } else {
                    MessageDialog.Builder(presenterInterface.getContext()).title("Сдача").message("Не найдено записи о сдаче").build().show();
                }
                break;
            }
            case 52: { //получение баланса
                SoundUtil.requestPlay(presenterInterface.getContext(), R.raw.alert, 70, SoundUtil.TYPE_VIBRO.VIBRO_2);
                // The balance comes from "radiusSearch" and the driver id from "radiusSearchTM". A
                // missing or non-integer value in either aborts with a toast and a log entry. A
                // driver id of 0 shows an error instead of opening BalanceActivity.
                int bal, idDriver;
                try {
                    bal = jObj.getInt("radiusSearch");
                    idDriver = jObj.getInt("radiusSearchTM");
                } catch (JSONException e) {
                    Toast.show(presenterInterface.getContext(), "Ошибка парсера JSONObject. Код 4: " + e.toString(), Toast.ERROR);
                    RoboErrorReporter.writeToFile("Ошибка парсера JSONObject. Код 4: " + e.toString(), presenterInterface.getContext());
                    break;
                }
                if (idDriver != 0) {
                    Intent intentOpen = new Intent(presenterInterface.getContext(), BalanceActivity.class);
                    intentOpen.putExtra("extra_balance", bal);
                    intentOpen.putExtra("extra_driver_id", idDriver);
                    presenterInterface.getContext().startActivity(intentOpen);
                } else {
                    MessageDialog.Builder(presenterInterface.getContext()).title("Ошибка").message("Ваш персональный номер не определен.").build().show();
                }
                break;
            }
            case 53: { //номер телефона для звонка
                // An empty or missing "tF" shows an error. Otherwise ACTION_CALL dials straight
                // away, which on Android needs the CALL_PHONE permission.
                String tel = jObj.optString("tF", "");
                if (tel.compareTo("") != 0) {
                    presenterInterface.getContext().startActivity(new Intent(android.content.Intent.ACTION_CALL).setData(Uri.parse("tel:" + tel)));
                } else {
                    MessageDialog.Builder(presenterInterface.getContext()).title("Ошибка").message("Не удалось определить номер телефона").build().show();
                }
                break;
            }
            // Code 57: the driver has to contact the manager to close an order with a different
            // amount.
            case 57: {
                Toast.show(presenterInterface.getContext(), "Чтобы закрыть заказ с другой суммой свяжитесь с логистом!", Toast.ERROR);
                SoundUtil.requestPlay(presenterInterface.getContext(), R.raw.alert, 70, SoundUtil.TYPE_VIBRO.VIBRO_2);
                break;
            }
            case 61: { // result set pause on minute
                SoundUtil.requestPlay(presenterInterface.getContext(), R.raw.alert, 70, SoundUtil.TYPE_VIBRO.VIBRO_2);
                // A missing "tm" counts as 0 and shows as 0 minutes 0 seconds; only negative
                // values are rejected. For tm 125, m is 2 and s is 5.
                int tm = jObj.optInt("tm", 0);
                if (tm < 0) {
                    MessageDialog.Builder(presenterInterface.getContext()).title("Невозможно").message("Время Вашего перерыва истекло, попробуйте позже.").build().show();
                    break;
                }
                int m = tm / 60;
                int s = (tm - (m * 60));
                MessageDialog.Builder(presenterInterface.getContext()).title("Успешно").message("Время Вашего перерыва " + m + " минут "+ s +" секунд. Вы можете разделить это время на несколько перерывов в течение суток.").build().show();
                ServiceBase.WorkedData.needUpdateIndeterminately();
                break;
            }
            case 62: //close break
                SoundUtil.requestPlay(presenterInterface.getContext(), R.raw.alert, 70, SoundUtil.TYPE_VIBRO.VIBRO_2);
                MessageDialog.Builder(presenterInterface.getContext()).title("Успешно").message("Перерыв завершен.").build().show();
                // Tells WorkedData the user closed the break before requesting the status refresh.
                ServiceBase.WorkedData.userRequredCloseBreak();
                ServiceBase.WorkedData.needUpdateIndeterminately();
                break;
            // Code 63: a break cannot be set right now.
            case 63: {
                SoundUtil.requestPlay(presenterInterface.getContext(), R.raw.alert, 70, SoundUtil.TYPE_VIBRO.VIBRO_2);
                MessageDialog.Builder(presenterInterface.getContext()).title("Невозможно").message("На данный момент невозможно установить перерыв. Попробуйте позже.").build().show();
                break;
            }
            case 112: { //calling to client
                // A "ct" of 0 or absent places a call; any other value opens an SMS composer for
                // the number with an empty body. A missing SMS app is caught and reported. A
                // missing "phone" becomes "".
                final String phone = jObj.optString("phone");
                if(jObj.optInt("ct", 0) == 0) {
                    presenterInterface.getContext().startActivity(new Intent(android.content.Intent.ACTION_CALL).setData(Uri.parse("tel:" + phone)));
                } else {
                    Uri uri = Uri.parse("smsto:"+ phone);
                    Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                    it.putExtra("sms_body", "");
                    try {
                        presenterInterface.getContext().startActivity(it);
                    } catch (Exception e){
                        Toast.show(presenterInterface.getContext(), "Не найдено приложение для отправки SMS", Toast.ERROR);
                    }
                }
                break;
            }
            // Both codes open the taximeter, and only CLOSE_ORDER_VIA_TAXIMETER adds
            // EXTRA_CLOSE_ORDER_REQURED. Unlike processingWithStatus, this path does not check the
            // autopilot status.
            case Constants.Statuses.CLOSE_ORDER_VIA_TAXIMETER:
            case Constants.Statuses.RUN_TAXIMETER: {//таксометр
                Intent intent = new Intent(presenterInterface.getContext(), TaximeterActivity.class);
                if (status == Constants.Statuses.CLOSE_ORDER_VIA_TAXIMETER)
                    intent.putExtra("EXTRA_CLOSE_ORDER_REQURED", true);
                presenterInterface.getContext().startActivity(intent);
                ServiceBase.WorkedData.needUpdateIndeterminately();
                break;
            }
            // EditOrderUtils receives the whole reply to show the order's properties.
            case 66: {//show order properties
                SoundUtil.requestPlay(presenterInterface.getContext(), R.raw.alert, 70, SoundUtil.TYPE_VIBRO.VIBRO_2);
                EditOrderUtils.parseJson(presenterInterface.getContext(), jObj);
                break;
            }
            // Code 69 closes the activity through the presenter.
            case 69:
                SoundUtil.requestPlay(presenterInterface.getContext(), R.raw.alert, 70, SoundUtil.TYPE_VIBRO.VIBRO_2);
                presenterInterface.finishActivity();
                break;
            // Codes 67 and 70 show "MMSG" only when it is present, and both request a status
            // refresh either way.
            case 70:
            case 67:
                SoundUtil.requestPlay(presenterInterface.getContext(), R.raw.alert, 70, SoundUtil.TYPE_VIBRO.VIBRO_2);
                if (jObj.has("MMSG")) {
                    MessageDialog.Builder(presenterInterface.getContext()).title("Результат").message(jObj.optString("MMSG")).build().show();
                }
                ServiceBase.WorkedData.needUpdateIndeterminately();
                break;
            // The whole reply is handed to OpenShiftActivity as the "JSON" extra string.
            case 78: { //open shift
                SoundUtil.requestPlay(presenterInterface.getContext(), R.raw.alert, 70, SoundUtil.TYPE_VIBRO.VIBRO_2);
                Intent intentOpen = new Intent(presenterInterface.getContext(), OpenShiftActivity.class);
                intentOpen.putExtra("JSON", jObj.toString());
                presenterInterface.getContext().startActivity(intentOpen);
                break;
            }
            // The order book gets the whole reply as the "obj" extra string.
            case 80://open order book
                presenterInterface.getContext().startActivity(new Intent(presenterInterface.getContext(), OrderBookActivity.class).putExtra("obj", jObj.toString()));
                break;
            case 81://если функция не доступная для данного водителя
                MessageDialog.Builder(presenterInterface.getContext()).title("Ошибка").message("Данная функция для Вас не доступна").build().show();
                break;
            // Clears SOS locally and refreshes the button, matching the disable path of the SOS
            // menu item.
            case 90: //сброс SOS
                ServiceBase.SOSState.setStatus(ServiceBase.SOSState.SOS_DISABLED);
                presenterInterface.updateSOSButtonView();
                break;
            case 92: //удачно отправлено сообщение
                MessageDialog.Builder(presenterInterface.getContext()).title("Сообщение отправлено!").message("Спасибо! Сообщение будет рассмотрено в ближайшее время, в случае необходимости мы с Вами свяжемся.").build().show();
                break;
            default: {//если пришло неизвестное состояние
                Toast.show(presenterInterface.getContext(), "Команда не распознана!", Toast.ERROR);
                SoundUtil.requestPlay(presenterInterface.getContext(), R.raw.alarm, 70, SoundUtil.TYPE_VIBRO.VIBRO_4);
            }
        }
    }

    /**
     * Offers only the transitions listed for the current autopilot status, in parallel name and
     * status lists whose indexes match the dialog items. From NOT_ARRIVED the choices are ARRIVED
     * and CLIENT_IN_CAR; from ARRIVED only CLIENT_IN_CAR. Any status not listed gets an error
     * dialog and no chooser.
     */
    private void showChoiseStatusDialog() {
        int status = ServiceBase.WorkedData.getAutopilotStatus();
        final ArrayList<String> names = new ArrayList<>();
        final ArrayList<Integer> statuses = new ArrayList<>();
        switch (status) {
            case BaseTaxovichkofStatuses.CLIENT_IN_CAR:
                names.add("Свободен");
                statuses.add(BaseTaxovichkofStatuses.SELECTION_ORDER);
                names.add("Взять перерыв");
                statuses.add(BaseTaxovichkofStatuses.BREAK);
                names.add("Закрыть смену");
                statuses.add(BaseTaxovichkofStatuses.SHIFT_CLOSED);
                break;
            case BaseTaxovichkofStatuses.BY_ROUTE2:
            case BaseTaxovichkofStatuses.BY_ROUTE:
            case BaseTaxovichkofStatuses.CLIENT_NOTIFIED:
                names.add("Клиент в машине");
                statuses.add(BaseTaxovichkofStatuses.CLIENT_IN_CAR);
                names.add("Свободен");
                statuses.add(BaseTaxovichkofStatuses.SELECTION_ORDER);
                names.add("Взять перерыв");
                statuses.add(BaseTaxovichkofStatuses.BREAK);
                names.add("Закрыть смену");
                statuses.add(BaseTaxovichkofStatuses.SHIFT_CLOSED);
                break;
            case BaseTaxovichkofStatuses.ARRIVED:
                names.add("Клиент в машине");
                statuses.add(BaseTaxovichkofStatuses.CLIENT_IN_CAR);
                break;
            case BaseTaxovichkofStatuses.NOT_ARRIVED:
                names.add("Прибыл");
                statuses.add(BaseTaxovichkofStatuses.ARRIVED);
                names.add("Клиент в машине");
                statuses.add(BaseTaxovichkofStatuses.CLIENT_IN_CAR);
                break;
            default: {
                MessageDialog.Builder(presenterInterface.getContext())
                        .title("Команда не выполнена")
                        .message("Невозможно изменить статус.")
                        .build()
                        .show();
                return;
            }
        }
        ChoiseDialog.Builder(presenterInterface.getContext())
                .title("Выберите статус")
                .items(names)
                .setOnItemSelectedListener((int what) -> {
                    // An index outside the list shows a retry dialog. Choosing CLIENT_IN_CAR first
                    // enables the automatic-sound setting and sends "26". Every valid choice then
                    // stores the status in MainActivity, where reply code 50 reads it back, and
                    // sends command "2" with it.
                    if (what < statuses.size()) {
                        if (statuses.get(what) == BaseTaxovichkofStatuses.CLIENT_IN_CAR){//назначение клиента в машину, разрешение автоматического воспроизведения
                            Settings.setSetting("ENABLED_PLAY_SOUND_CLIENT_IN_CAR", true);
                            send("26", "0", "0");
                        }
                        MainActivity.setStatusOnChanged(statuses.get(what));
                        send("2", String.valueOf(statuses.get(what)), "0", "");
                    } else {
                        MessageDialog.Builder(presenterInterface.getContext())
                                .title("Команда не принята")
                                .message("Попробуйте еще раз")
                                .build()
                                .show();
                    }
                })
                .build().show();
    }

    /**
     * Stores each order of the array with the given status and the current time in milliseconds.
     * An order missing any of ID, DAT, A_IN, A_OUT_1, DIST, X or Y is skipped with a stack trace
     * and the loop continues. LINE3 is stored as "".
     */
    public static void insertOrdersToDB(Context ctx, int status, JSONArray array) { //insert orders in db
        for (int i = 0; i < array.length(); i++) {
            String ID, DAT, A_IN, A_OUT_1, DIST, LINE3 = "";
            try {
                JSONObject c = array.getJSONObject(i);
                ID = c.getString("ID");
                DAT = c.getString("DAT");
                A_IN = c.getString("A_IN");
                A_OUT_1 = c.getString("A_OUT_1");
                DIST = c.getString("DIST");
                double x_ = c.getDouble("X");
                double y_ = c.getDouble("Y");
                DBUtils.insertOrder(ctx, ID, 0, Calendar.getInstance().getTime().getTime(), DAT, A_IN, A_OUT_1, DIST, LINE3, x_, y_, status, 0, 0, "", "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lists the debug server URLs. Picking one first records the index in CheckServerExternally,
     * then has MServer change the server from the context.
     */
    public void onClickServerLabel() {
        ChoiseDialog.Builder(presenterInterface.getContext())
                .items(CheckServerExternally.getURLSDebug(presenterInterface.getContext()))
                .setOnItemSelectedListener((int what) -> {
                    CheckServerExternally.selectURL(presenterInterface.getContext(), what);
                    MServer.newInstance().changeServer(presenterInterface.getContext());
                }).build().show();
    }

    /**
     * Registers actionsReceiver for six ServiceBase actions. On API 33 and later it is registered
     * as not exported, so other apps' broadcasts are not delivered to it; on older versions
     * senders must hold ServiceBase.PERMISSION_OWN_BROADCASTS.
     */
    public void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ServiceBase.ACTION_ANSWER_HOME_REQUEST);
        filter.addAction(ServiceBase.ACTION_NEW_SMS);
        filter.addAction(ServiceBase.ACTION_NEW_FEEDBACK_MESSAGE);
        filter.addAction(ServiceBase.ACTION_AUTOPILOT_STATUS_CHANGED);
        filter.addAction(ServiceBase.ACTION_ENABLE_GPS);
        filter.addAction(ServiceBase.ACTION_SOS_STATUS_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            presenterInterface.getContext().registerReceiver(actionsReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            presenterInterface.getContext().registerReceiver(actionsReceiver, filter, ServiceBase.PERMISSION_OWN_BROADCASTS, null);
        }
    }

    /**
     * Any exception is swallowed, including Android's error for a receiver that is not registered,
     * so repeated calls do no harm.
     */
    public void unregisterReceiver(){
        try{
            presenterInterface.getContext().unregisterReceiver(actionsReceiver);
        }catch (Exception e){

        }
    }

    /**
     * Dispatches on the intent action. For the home-request action the four boolean extras are
     * checked independently, so one intent can refresh the counters, restart the activity, show a
     * new order and show a message together.
     */
    private BroadcastReceiver actionsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            if (intent.getAction().equals(ServiceBase.ACTION_ANSWER_HOME_REQUEST)){
                if(intent.getBooleanExtra("EXTRA_UPDATE_INDICATOR_DATA", false))
                    presenterInterface.updateMenuItemsWithNumber();
                if(intent.getBooleanExtra("EXTRA_NEED_RESTART_APP", false))
                    presenterInterface.restartActivity();
                if(intent.getBooleanExtra("EXTRA_NEW_ORDER", false)) //show new order
                    processingWithStatus(intent.getIntExtra("EXTRA_STATUS", BaseTaxovichkofStatuses.DEFAULT));
                if(intent.getBooleanExtra("EXTRA_NEW_MESSAGE", false)){ //show new message
                    try {
                        // The message arrives base64-encoded and is decoded as UTF-8; an
                        // unsupported-encoding error is written to the error file.
                        MessageDialog.Builder(presenterInterface.getContext()).title("Новое сообщение").message(new String(Crypter.base64Decode(intent.getStringExtra("EXTRA_MESSAGE")), "UTF8")).build().show();
                    } catch (UnsupportedEncodingException e) {
                        RoboErrorReporter.writeToFile(e.toString(), ctx);
                    }
                }
            } else if(intent.getAction().equals(ServiceBase.ACTION_NEW_SMS)){ //new sms from offline orders
                // A new offline SMS opens the SMS list, then plays the alert; a failure of the
                // sound is ignored.
                presenterInterface.getContext().startActivity(new Intent(presenterInterface.getContext(), SMSListActivity.class));
                try {
                    SoundUtil.requestPlay(presenterInterface.getContext(), R.raw.alert, 70, SoundUtil.TYPE_VIBRO.VIBRO_2);
                } catch (Exception e) {

                }
            } else if(intent.getAction().equals(ServiceBase.ACTION_NEW_FEEDBACK_MESSAGE)){
                // The extra defaults to true, so an intent without it reports that there are no
                // new messages.
                if(intent.getBooleanExtra("EXTRA_EMPTY_FEEDBACK", true))
                    Toast.show(presenterInterface.getContext(), "Новых сообщений нет.", Toast.ERROR);
                else
                    Toast.show(presenterInterface.getContext(), "У вас имеются непрочитанные сообщения.", Toast.ERROR);
            } else if(intent.getAction().equals(ServiceBase.ACTION_AUTOPILOT_STATUS_CHANGED)) {
                presenterInterface.updateAutopilotStatusView(ServiceBase.WorkedData.getAutopilotStatus(), ServiceBase.WorkedData.isNeedAutoInspection());
            } else if(intent.getAction().equals(ServiceBase.ACTION_ENABLE_GPS)) {
                // The GPS dialog is created once and kept in enableGPSDialog. Later broadcasts
                // show it again only after it has been dismissed, so repeated requests do not
                // stack dialogs.
                if (enableGPSDialog == null)
                    enableGPSDialog = MessageDialog.Builder(presenterInterface.getContext()).title(presenterInterface.getContext().getString(R.string.need_enable_gps)).message("").build().show();
                if (!enableGPSDialog.isShowing())
                    enableGPSDialog.show();
            } else if (intent.getAction().equals(ServiceBase.ACTION_SOS_STATUS_CHANGED))
                presenterInterface.updateSOSButtonView();
        }
    };


    /**
     * Handles statuses that arrive in a launch intent or from the receiver; DEFAULT and unknown
     * values do nothing. Codes 18 and 22 show the same texts as processingResponse, 19 offers
     * ConfirmOrderDialog with "pool" 13, 141 opens SMS orders and 14 opens the SMS list.
     */
    final void processingWithStatus(int status) { //обработка статуса, пришедшего из интента или уведомления
        if(status != BaseTaxovichkofStatuses.DEFAULT) { //do process
            switch (status) {
                case 18:
                    MessageDialog.Builder(presenterInterface.getContext()).title("Команда одобрена").message("Логист отпустил Вас домой. Вы можете еще поработать или закрыть смену!").build().show();
                    break;
                case 22:
                    MessageDialog.Builder(presenterInterface.getContext()).title("Команда отклонена").message("Пожалуйста, продолжайте выполнять заказы!").build().show();
                    break;
                case 141:
                    presenterInterface.getContext().startActivity(new Intent(presenterInterface.getContext(), SMSOrdersActivity.class));
                    break;
                case 19: //Предложить подобрать заказ
                    MessageDialog.Builder(presenterInterface.getContext()).title("Команда одобрена").message("Подобрать заказ в сторону дома?").negativeButton("Нет").positiveButton("Да", (dialog, which) -> {
                        presenterInterface.getContext().startActivity(new Intent(presenterInterface.getContext(), ConfirmOrderDialog.class).putExtra("pool", 13));
                    }).build().show();
                    break;
                case Constants.Statuses.LocalStatuses.OPEN_TAXIMETER:
                case Constants.Statuses.LocalStatuses.CLOSE_TAXIMETER_ORDER:
                    // Here only CLIENT_IN_CAR allows the taximeter; CLOSE_TAXIMETER_ORDER also
                    // asks TaximeterActivity to close the order.
                    if (ServiceBase.WorkedData.getAutopilotStatus() == BaseTaxovichkofStatuses.CLIENT_IN_CAR) {
                        Intent intent = new Intent(presenterInterface.getContext(), TaximeterActivity.class);
                        if (status == Constants.Statuses.LocalStatuses.CLOSE_TAXIMETER_ORDER)
                            intent.putExtra("EXTRA_CLOSE_ORDER_REQURED", true);
                        presenterInterface.getContext().startActivity(intent);
                    } else {
                        showNoOpenTaximeterError();
                    }
                    break;
                case 14:
                    presenterInterface.getContext().startActivity(new Intent(presenterInterface.getContext(), SMSListActivity.class));
                    break;
                default:
                    break; //nothing
            }
        }
    }

    /**
     * Reads EXTRA_STATUS from the launch intent; a null intent or a missing extra, which yields
     * DEFAULT, does nothing.
     */
    public void parseIntent(final Intent intent){ //проверка параметров запуска
        if(intent != null){
            final int status = intent.getIntExtra("EXTRA_STATUS", BaseTaxovichkofStatuses.DEFAULT);
            if(status != BaseTaxovichkofStatuses.DEFAULT)
                processingWithStatus(status);
        }
    }

    /**
     * Handles toolbar menu ids; any id not listed opens the drawer.
     */
    public void onOptionsItemSelect(MenuItem item) {
        boolean isSPB = true;
        switch (item.getItemId()) {
            case R.id.action_update:
                installPackage(PackageType.UPGRADE_APP);
                break;
            case R.id.action_tv:
                installPackage(PackageType.INSTALL_TEAMVIEWER_GOOGLE_PLAY);
                break;
            case R.id.action_update_prev:
                installPackage(PackageType.DOWNGRADE_APP);
                break;
            case R.id.action_tv2:
                installPackage(PackageType.INSTALL_TEAMVIEWER);
                break;
            case R.id.action_debug_loc_mode:
                // Shows the stored DEBUG_LOCATION_MODE (default 0) as selected and saves the
                // chosen index, 0 to 3, directly.
                ChoiseDialog.Builder(presenterInterface.getContext())
                        .selectedItem(Settings.getInt("DEBUG_LOCATION_MODE", 0))
                        .title("Режим отладки координат")
                        .items("Реальные координаты устройства", "Статическая координата", "Динамические координаты", "Линейные координаты")
                        .setOnItemSelectedListener(what -> Settings.setSetting("DEBUG_LOCATION_MODE", what))
                        .build()
                        .show();
                break;
            case R.id.action_change_city_to_spb:
            case R.id.action_change_city_to_msk:
                // Saves "spb" or "msk" as WORK_CITY first, then has MServer rebuild the request
                // path from the context.
                isSPB = (item.getItemId() == R.id.action_change_city_to_spb);
                Toast.show(presenterInterface.getContext(), "Переход на город " + (isSPB ? "СПБ" : "МСК"), Toast.INFO);
                Settings.setSetting("WORK_CITY", (isSPB ? "spb" : "msk"));
                MServer.newInstance().setRequestsPath(presenterInterface.getContext());
                break;
            // Clears the keys held by Keyger, as the logout path also does.
            case R.id.clear_aes:
                Keyger.clear();
                break;
            default:
                presenterInterface.openDrawer();
                break;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 installs the APK from the external-storage folder "/download" named
        // ACA.apk, the same folder and file name the app downloads use; the result code is not
        // consulted. Code 2 restarts the activity when the result carries NEED_RELOAD true. Other
        // codes, and a null result for code 2, are ignored.
        if (requestCode == 1) {
            File sd = Environment.getExternalStorageDirectory();
            String path = sd.getPath() + "/download/ACA.apk";
            UpdateUtils updateUtils = new UpdateUtils();
            updateUtils.installAPK(path, (MainActivity) presenterInterface.getContext());
        } else if(requestCode == 2) {
            if (data != null && data.getBooleanExtra("NEED_RELOAD", false))
                presenterInterface.restartActivity();
        }
    }
    /**
     * Chooses which download or market action installPackage performs.
     */
    public enum PackageType{
        UPGRADE_APP, DOWNGRADE_APP, INSTALL_TEAMVIEWER, INSTALL_TEAMVIEWER_GOOGLE_PLAY
    }

    /**
     * The three download types call UpdateUtils.update with the server URL's ".php" replaced by
     * "_down.php" plus a fixed query, saving into "/download". The upgrade and downgrade differ
     * only in the query and both write ACA.apk with the last argument true; the third type writes
     * TV.apk with it false. The cast means any context other than MainActivity throws
     * ClassCastException.
     */
    public void installPackage(PackageType type){
        UpdateUtils updateUtils = new UpdateUtils();
        switch (type){
            case UPGRADE_APP:
                updateUtils.update((MainActivity) presenterInterface.getContext(),
                        MServer.newInstance().getURL(presenterInterface.getContext()).replace(".php", "_down.php") + "?userNm=346346345&pass=DOWNLOAD_PASS&realPhone=234534534234",
                        "/download",
                        "ACA.apk",
                        "Ждите..идет закачка...\nПосле завершения скачивания откроется программа переустановки программы.\nНажимайте везде далее и подтверждайте действия программы!",
                        true);
                break;
            case DOWNGRADE_APP:
                updateUtils.update((MainActivity) presenterInterface.getContext(),
                        MServer.newInstance().getURL(presenterInterface.getContext()).replace(".php", "_down.php") + "?userNm=45616918&pass=DOWNLOAD_PASS&realPhone=234534534234",
                        "/download",
                        "ACA.apk",
                        "Ждите..идет закачка...\nПосле завершения скачивания откроется программа переустановки программы.\nНажимайте везде далее и подтверждайте действия программы!",
                        true);
                break;
            case INSTALL_TEAMVIEWER:
                updateUtils.update((MainActivity) presenterInterface.getContext(),
                        MServer.newInstance().getURL(presenterInterface.getContext()).replace(".php", "_down.php") + "?userNm=118185&pass=TV_DOWNLOAD_PASS&realPhone=345346346",
                        "/download",
                        "TV.apk",
                        "Ждите..идет закачка...\nПосле завершения скачивания откроется программа переустановки программы.\nНажимайте везде далее и подтверждайте действия программы!",
                        false);
                break;
            case INSTALL_TEAMVIEWER_GOOGLE_PLAY:
                if(!Check.packageAlreadyInstalled(presenterInterface.getContext(), "com.teamviewer.quicksupport.market")) {
                    try {
                        Toast.show(presenterInterface.getContext(), "Установка пакета", Toast.INFO);
                        Intent marketIntent = new Intent();
                        marketIntent.setPackage("com.teamviewer.quicksupport.market");
                        Intent intent1 = new Intent(Intent.ACTION_VIEW);
                        intent1.setData(Uri.parse("market://details?id=com.teamviewer.quicksupport.market"));
                        presenterInterface.getContext().startActivity(intent1);
                    } catch (Exception e) {
                        Toast.show(presenterInterface.getContext(), "На вашем телефоне не установлен PlayMarket", Toast.ERROR);
                    }
                } else Toast.show(presenterInterface.getContext(), "Пакет уже установлен", Toast.INFO);
                break;
        }
    }

    /**
     * Shared by menu item 7 and processingWithStatus when the current status does not allow the
     * taximeter.
     */
    private void showNoOpenTaximeterError() {
        MessageDialog.Builder(presenterInterface.getContext()).title("Ошибка!").message("Таксометр не доступен при текущем статусе!").build().show();
    }

    /**
     * Seconds counted by the service-request timer on its background thread.
     */
    int servicerequestTimeSec = 0;
    /**
     * The single GPS prompt reused by the receiver; null until the first ENABLE_GPS broadcast.
     */
    Dialog enableGPSDialog;
    /**
     * Set in the constructor and used only by the status timer to get back to the constructing
     * thread.
     */
    Handler currentThreadHandler;
    /**
     * Non-null only between startUpdateStatusTimer and stopUpdateStatusTimer.
     */
    private Timer updateTimer;
    private Timer updateServiceTimer;
    /**
     * Holds the latest subscriber and is replaced by each subscrib call, including the one in
     * onError, so unsubscrib detaches only the newest.
     */
    private Subscriber<ResponseModel> subscriber;
}
