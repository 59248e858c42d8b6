/*
 * Lets the user pick a daily time range for automatic inspection and stores it on the server. On
 * open, the dialog subscribes to the shared Sender reply stream and then requests the saved range.
 * The load and the later save are both sent with the same transaction tag, so one onNext handler
 * reads the reply's "sts" code to tell the cases apart. While any request is pending, a progress
 * bar replaces the save button, and every matching reply brings the button back. The subscription
 * is released in onDestroy.
 */
package com.melnelio.ui_dialog;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;

import com.melnelio.R;
import com.melnelio.constants.Constants;
import com.melnelio.custom_classes.Toast;
import com.melnelio.model.ResponseModel;
import com.melnelio.send_query.Requests;
import com.melnelio.send_query.Sender;
import com.melnelio.services.SoundUtil;
import com.melnelio.ui_activity.BaseActivity;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

public class SetTimeAutoInspectionDialog extends BaseDialog {

    // Times are stored as hours * 100 + minutes
    private int timeFrom = 1200;
    /**
     * Together with timeFrom, this holds a default until the loaded range or a picker overwrites
     * it; the save request sends both values as they are.
     */
    private int timeTo = 2000;

    private TextView timeFromView;
    private TextView timeToView;

    private View save;
    private View progress;

    /**
     * Kept in a field so onDestroy can unsubscribe it from the shared stream.
     */
    private Subscriber<ResponseModel> subscriber;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_set_time_auto_inspection);



        // Theme 0 selects the dark background and any other value the light one, matching the
        // picker theme chosen below.
        findViewById(R.id.parent).setBackgroundResource(
                getCurrentTheme() == BaseActivity.THEME_DARK ? R.drawable.background_dialog_booking_order_dark : R.drawable.background_dialog_booking_order_light);


        timeFromView = (TextView) findViewById(R.id.timeFrom);
        timeToView = (TextView) findViewById(R.id.timeTo);
        progress = findViewById(R.id.progressBar);

        save = findViewById(R.id.save);
        // The range is sent without local checks; length and frequency limits come back as reply
        // codes handled in onNext.
        save.setOnClickListener(v -> {
            save.setVisibility(View.INVISIBLE);
            progress.setVisibility(View.VISIBLE);
            Sender.newInstance().send(this, Requests.setAutoInspectionTime(this, timeFrom, timeTo), Constants.Trans.SET_AUTO_INSPECTION_TIME);
        });


        findViewById(R.id.cancel).setOnClickListener(v -> finish());

        final int theme;
        if (getCurrentTheme() == BaseActivity.THEME_DARK) {
            theme = R.style.AppTheme_Dark_Dialog;
        } else {
            theme =  R.style.AppTheme_Light_Dialog;
        }

        // The picker opens at the stored value split back into hour and minute, e.g. 1830 gives 18
        // and 30; picking 9:05 stores 905 and shows "09:05".
        timeFromView.setOnClickListener(v -> new TimePickerDialog(this, theme, (view, hourOfDay, minute) -> {
            timeFrom = hourOfDay * 100 + minute;
            timeFromView.setText((hourOfDay < 10 ? "0"+hourOfDay : hourOfDay)+ ":"+(minute < 10 ? "0"+minute : minute));
        }, timeFrom / 100, timeFrom % 100, true).show());

        timeToView.setOnClickListener(v -> new TimePickerDialog(this, theme, (view, hourOfDay, minute) -> {
            timeTo = hourOfDay * 100 + minute;
            timeToView.setText((hourOfDay < 10 ? "0"+hourOfDay : hourOfDay)+ ":"+(minute < 10 ? "0"+minute : minute));
        }, timeTo / 100, timeTo % 100, true).show());

        // subscrib runs before the load request is sent so the handler is already in place when
        // the reply arrives; the progress bar stays up until then.
        save.setVisibility(View.INVISIBLE);
        progress.setVisibility(View.VISIBLE);
        subscrib();
        Sender.newInstance().send(this, Requests.getSavedTimeAutoInspection(this), Constants.Trans.SET_AUTO_INSPECTION_TIME);
    }

    /**
     * Builds the reply handler and subscribes it on the main thread, keeping only replies tagged
     * SET_AUTO_INSPECTION_TIME; the field holds one subscriber, so call this once per dialog.
     */
    public void subscrib() {
        subscriber = new Subscriber<ResponseModel>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onNext(ResponseModel responseModel) {
                // Restores the button on every tagged reply, failures included, so the user can
                // try again.
                save.setVisibility(View.VISIBLE);
                progress.setVisibility(View.GONE);
                if (responseModel.status == ResponseModel.STATUS.OK && responseModel.response != null) {
                    // A missing or non-integer "sts" gives -1, which falls through to the default
                    // branch.
                    int status = responseModel.response.optInt("sts", -1);
                    switch (status) {
                        case 108: {
                            // Reply carrying the saved range; optInt returns 0 for an absent key,
                            // which is displayed as "00:00".
                            timeFrom = responseModel.response.optInt("time_from");
                            timeTo = responseModel.response.optInt("time_to");

                                timeFromView.setText((timeFrom/100 < 10 ? "0"+timeFrom/100 : timeFrom/100)+":"+((timeFrom%100) < 10 ? "0"+timeFrom%100 : timeFrom%100));
                                timeToView.setText((timeTo/100 < 10 ? "0"+timeTo/100 : timeTo/100)+":"+((timeTo%100) < 10 ? "0"+timeTo%100 : timeTo%100));
                                break;

                        }
                        case 109: {
                            // Save confirmed: the dialog closes and a toast is shown.
                            finish();
                            Toast.show(SetTimeAutoInspectionDialog.this, "Сохранено", Toast.OK);
                            break;
                        }
                        case 110: {
                            // Shows the minimum interval length taken from the reply.
                            Toast.show(SetTimeAutoInspectionDialog.this, "Интрервал времени должен быть не менее "+responseModel.response.optInt("interval")+" ч.", Toast.ERROR, Toast.LENG_LONG);
                            break;
                        }
                        case 111: {
                            // "period" defaults to 3; the word after the number changes form from
                            // 5 upward, so 3 and 5 get different endings.
                            int interval = responseModel.response.optInt("period", 3);
                            Toast.show(SetTimeAutoInspectionDialog.this, "Время разрешено менять не чаще чем раз в " + interval + (interval >= 5 ? " дней" : " дня"), Toast.ERROR, Toast.LENG_LONG);
                            break;
                        }
                        default: {
                            SoundUtil.requestPlay(SetTimeAutoInspectionDialog.this, R.raw.alarm, 70, SoundUtil.TYPE_VIBRO.VIBRO_4);
                            Toast.show(SetTimeAutoInspectionDialog.this, "Ответ не распознан", Toast.ERROR, Toast.LENG_LONG);
                        }
                    }
                } else {
                    // A non-OK status, or OK with a null body, shows a connection toast unless the
                    // reply is marked WITHOUT_PROCESSING, which stays silent.
                    if (responseModel.status != ResponseModel.STATUS.WITHOUT_PROCESSING) {
                        Toast.show(SetTimeAutoInspectionDialog.this, "Ошибка подключения!", Toast.ERROR);
                    }
                }
            }
        };
        Sender.newInstance().getPublishSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .filter(responseModel -> responseModel.TAG == Constants.Trans.SET_AUTO_INSPECTION_TIME)
                .subscribe(subscriber);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null only if onCreate did not reach subscrib.
        if (subscriber != null) {
            subscriber.unsubscribe();
        }
    }

}
