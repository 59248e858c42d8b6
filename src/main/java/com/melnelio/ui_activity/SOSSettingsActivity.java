/*
 * Lets the user switch polling of a portable Bluetooth SOS button on or off, pair the button,
 * watch its live state and manage a paid SOS security subscription. The stored settings
 * SOS_BTN_ENABLED, SOS_BTN_ADR and SOS_BTN_NAME decide which device status panel is shown, and
 * events from the BT publish subject move that panel to the connected or off view. Subscription
 * queries and changes all go through Sender tagged with Constants.Trans.SOS_SETTINGS_ACTV, and one
 * filtered subscriber turns the replies into the state of the security rows. While the screen is
 * open ServiceBase.SOSState holds an overridden value, which is written back when the screen is
 * left.
 */
package com.melnelio.ui_activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.melnelio.R;
import com.melnelio.bt.BT;
import com.melnelio.constants.Constants;
import com.melnelio.custom_classes.Toast;
import com.melnelio.db.Settings;
import com.melnelio.model.HC06Model;
import com.melnelio.model.ResponseModel;
import com.melnelio.send_query.Requests;
import com.melnelio.send_query.Sender;
import com.melnelio.services.ServiceBase;
import com.melnelio.ui_activity.info.SOSDetailsActivity;
import com.melnelio.ui_dialog.main_dailogs.MessageDialog;
import com.melnelio.utils.MTextUtils;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;

public class SOSSettingsActivity extends AppCompatActivity {
    private View content;
    private View progress;
    /**
     * Status read from ServiceBase.SOSState at creation; it is written back both when the warning
     * dialog is confirmed and in onDestroy.
     */
    private int prevSOSStatus;

    private CheckBox enableBtnCheck;
    private TextView enableBtnTitle;
    private TextView enableBtnSubtitle;

    private View enableSecurity;
    private TextView enableSecuritySubtitle;
    private CheckBox enableSecurityAutopayCheck;
    private View enableSecurityAutopay;
    /**
     * Set only from the server reply field sos_subscr; while false, tapping the security row opens
     * the activation dialog, while true the tap does nothing.
     */
    private boolean SecuriteEnabled = false;

    private View statusNotCustomized;
    private View statusConnected;
    private View statusOff;

    private TextView deviceBatteryPercent;

    private TextView deviceSmallStatus;
    private View statusColor;

    /**
     * Kept as fields so onDestroy can unsubscribe both, ending the subscriptions together with the
     * screen.
     */
    private Subscriber<HC06Model> subscriberBt;
    private Subscriber<ResponseModel> subscriber;

    private BT bt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_sos_btn);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        bt = BT.newInstance();

        content = findViewById(R.id.content);
        deviceBatteryPercent = (TextView) findViewById(R.id.deviceBatteryPercent);
        progress = findViewById(R.id.progressBar);

        enableBtnCheck = (CheckBox) findViewById(R.id.enableBtnCheck);
        enableBtnTitle = (TextView) findViewById(R.id.enableBtnTitle);
        enableBtnSubtitle = (TextView) findViewById(R.id.enableBtnSubtitle);

        findViewById(R.id.enableBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole row acts as the toggle: it flips the checkbox first, and
                // enableOrDisable then reads that new value, persists it and updates the UI.
                enableBtnCheck.setChecked(!enableBtnCheck.isChecked());
                enableOrDisable();
            }
        });

        enableSecurityAutopayCheck = (CheckBox) findViewById(R.id.enableSecurityAutopayCheck);
        enableSecuritySubtitle = (TextView) findViewById(R.id.enableSecuritySubtitle);
        enableSecurity = findViewById(R.id.enableSecurity);
        enableSecurityAutopay = findViewById(R.id.enableSecurityAutopay);

        // Both security rows stay disabled until a reply with a non-null response arrives, so taps
        // before the subscription state is known are ignored.
        enableSecurity.setEnabled(false);
        enableSecurityAutopay.setEnabled(false);

        findViewById(R.id.enableSecurityInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageDialog.Builder(SOSSettingsActivity.this)
                        .title("Информация")
                        .message("При активной подписке, если Вы включите сигнал SOS, к Вам на помощь немедленно будет выслана группа быстрого реагирования на помощь!")
                        .build().show();
            }
        });

        enableSecurity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an inactive subscription can be started here; there is no branch for
                // turning an active one off from this row.
                if (!SecuriteEnabled) {
                    MessageDialog.Builder(SOSSettingsActivity.this)
                            .title("Подтверждение")
                            .message("При активации подписки ежемесячно будет сниматься абонентская плата, активировать? \n" +
                                    "Чтобы подключить услугу нужно заплатить 249 рублей в месяц и сдать пакет документов, узнать список можно в АТП, кроме прим" +
                                    "орского и гражданского у сотрудника по работе с водителями. Или по тел 5550100. Без предоставленного списка документов, услуга не считается подключенной.\n" +
                                    "\n" +
                                    "* За ложный вызов вы будите оштрафованы\n" +
                                    "Чтобы узнать больше об этой функции нажмите на кнопку (?)")
                            .negativeButton("Отмена")
                            .positiveButton("Активировать", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    progress.setVisibility(View.VISIBLE);
                                    // Inside this branch SecuriteEnabled is false, so the request
                                    // always asks for true. The progress bar shown above is hidden
                                    // by the tagged reply subscriber when the answer arrives.
                                    Sender.newInstance().send(SOSSettingsActivity.this, Requests.setSOSSecurityState(SOSSettingsActivity.this, !SecuriteEnabled), Constants.Trans.SOS_SETTINGS_ACTV);
                                }
                            })
                            .build().show();
                }
            }
        });

        enableSecurityAutopay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both branches send the inverse of the current checkbox. The checkbox is not
                // flipped here; it only changes when a reply sets it from auto_pay (status 98) or
                // clears it (status 101).
                if (enableSecurityAutopayCheck.isChecked()) {
                    MessageDialog.Builder(SOSSettingsActivity.this)
                            .title("Подтверждение")
                            .message("Отключение автопродления подписки не вернет снятой абонентской платы")
                            .negativeButton("Отмена")
                            .positiveButton("Отключить", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    progress.setVisibility(View.VISIBLE);
                                    Sender.newInstance().send(SOSSettingsActivity.this, Requests.setSOSSecurityState(SOSSettingsActivity.this, !enableSecurityAutopayCheck.isChecked()), Constants.Trans.SOS_SETTINGS_ACTV);
                                }
                            })
                            .build().show();
                } else {
                    MessageDialog.Builder(SOSSettingsActivity.this)
                            .title("Подтверждение")
                            .message("При активации подписки ежемесячно будет сниматься абонентская плата, активировать? \n" +
                                    "Чтобы подключить услугу нужно заплатить 249 рублей в месяц и сдать пакет документов, узнать список можно в АТП, кроме прим" +
                                    "орского и гражданского у сотрудника по работе с водителями. Или по тел 5550100. Без предоставленного списка документов, услуга не считается подключенной.\n" +
                                    "\n" +
                                    "* За ложный вызов вы будите оштрафованы\n" +
                                    "Чтобы узнать больше об этой функции нажмите на кнопку (?)")
                            .negativeButton("Отмена")
                            .positiveButton("Активировать", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    progress.setVisibility(View.VISIBLE);
                                    Sender.newInstance().send(SOSSettingsActivity.this, Requests.setSOSSecurityState(SOSSettingsActivity.this, !enableSecurityAutopayCheck.isChecked()), Constants.Trans.SOS_SETTINGS_ACTV);
                                }
                            })
                            .build().show();
                }
            }
        });

        statusNotCustomized = findViewById(R.id.deviceNotConnected);
        statusConnected = findViewById(R.id.deviceConnected);
        statusOff = findViewById(R.id.deviceOff);

        deviceSmallStatus = (TextView) findViewById(R.id.deviceSmallTextStatus);
        deviceBatteryPercent = (TextView) findViewById(R.id.deviceBatteryPercent);
        statusColor = findViewById(R.id.deviceStatusColor);

        // Restores the persisted toggle; enableOrDisable also clears the stored device and stops
        // bt when it is false.
        boolean isEnabled = Settings.getBoolean("SOS_BTN_ENABLED", false);
        enableBtnCheck.setChecked(isEnabled);
        enableOrDisable();

        findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageDialog.Builder(SOSSettingsActivity.this)
                        .title("Внимание!")
                        .message("Чтобы настроить кнопку необходимо:\n" +
                                "1. Включить кнопку\n" +
                                "2. Выбрать ее из списка доступных Bluetooth устройств (HC-06)\n" +
                                "3. Если необходимо, ввести пароль для сопряжения. Пароль 1234\n" +
                                "4. Дождаться подключения.")
                        .positiveButton("Приступить", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int i) {
                                Intent settingsSOSBtn = new Intent(SOSSettingsActivity.this, FindBTDeviceActivity.class);
                                // Request code 11 is the one onActivityResult checks for before
                                // storing the chosen device.
                                startActivityForResult(settingsSOSBtn, 11);
                            }
                        })
                        .build().show();
            }
        });
        // Before any Bluetooth event arrives the panel shows only stored state: status 1 if an
        // address is saved, otherwise status 2.
        updateDeviceName();

        // Remember the current SOS state and override it while this screen is open
        prevSOSStatus = ServiceBase.SOSState.getStatus();
        ServiceBase.SOSState.setStatus(3);

        subscriberBt = new Subscriber<HC06Model>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(HC06Model data) {
                // Maps device events to panel states: type 0 shows connected; for type 1 the
                // payload "1" also shows connected and anything else, for example "0", shows the
                // off state. Other types are ignored.
                switch (data.type) {
                    case 0:
                        updateDeviceStatus(0);
                        break;
                    case 1:
                        updateDeviceStatus((!data.data.equals("1")) ? 1 : 0);
                        break;
                }
            }
        };

        // observeOn the main thread because updateDeviceStatus changes views.
        bt.getPublishSubject().observeOn(AndroidSchedulers.mainThread()).subscribe(subscriberBt);

        // The flag is stored before scheduling, so the details screen opens one second later only
        // on the first visit that finds the flag unset.
        if (!Settings.getBoolean("INFO_SOS_BUTTON_ACTV_SHOWED", false)) {
            Settings.setSetting("INFO_SOS_BUTTON_ACTV_SHOWED", true);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(SOSSettingsActivity.this, SOSDetailsActivity.class));
                }
            }, 1000);
        }
        subscriber = new Subscriber<ResponseModel>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }

            @Override
            public void onNext(ResponseModel data) {
                // Hidden for every reply tagged for this screen, including failures, so no path
                // leaves the spinner running after an answer.
                progress.setVisibility(View.GONE);

                // A null response counts as a connection failure; the security rows keep their
                // current enabled state and no subscription fields are read.
                if (data.response == null) {
                    Toast.show(SOSSettingsActivity.this, "Ошибка подключения!", Toast.ERROR);
                    return;
                }

                enableSecurity.setEnabled(true);
                enableSecurityAutopay.setEnabled(true);

                // A missing sts field yields -1, which falls into the default error toast.
                int status = data.response.optInt("sts", -1);
                switch (status) {
                    case 98:
                        // Example: a reply with sts 98, auto_pay 1 and sos_subscr 0 checks the
                        // autopay box, leaves SecuriteEnabled false and shows the tap-to-enable
                        // subtitle.
                        boolean isAutopayEnabled = data.response.optInt("auto_pay", 0) == 1;
                        SecuriteEnabled = data.response.optInt("sos_subscr", 0) == 1;

                        enableSecurityAutopayCheck.setChecked(isAutopayEnabled);

                        if (SecuriteEnabled) {
                            // When date_sos_pay_before is absent the fallback is null, so the
                            // subtitle is shown without a date.
                            if (data.response.optString("date_sos_pay_before", null) != null) {
                                enableSecuritySubtitle.setText("Действительна до " + data.response.optString("date_sos_pay_before"));
                            } else {
                                enableSecuritySubtitle.setText("Действительна");
                            }
                            // The text color is changed only for an active subscription; the
                            // inactive branch keeps whatever color the subtitle already has.
                            enableSecuritySubtitle.setTextColor(getResources().getColor(R.color.dark_base_letter_text_color));
                        } else {
                            enableSecuritySubtitle.setText("Нажмите, чтобы включить");
                        }
                        break;
                    case 101:
                        // Only the autopay row is touched here; SecuriteEnabled and the security
                        // subtitle keep their previous values.
                        enableSecurityAutopay.setEnabled(true);
                        enableSecurityAutopayCheck.setChecked(false);
                        break;
                    // Only informs the user; no field or checkbox is changed.
                    case 99:
                        MessageDialog.Builder(SOSSettingsActivity.this)
                                .title("Не достаточно средств!")
                                .message("На вашем балансе не достаточно средств для активации подписки!")
                                .build().show();
                        break;
                    default:
                        Toast.show(SOSSettingsActivity.this, "Ошибка, попробуйте позже!", Toast.ERROR);
                        break;
                }
            }
        };

        Sender.newInstance().getPublishSubject()
                .observeOn(AndroidSchedulers.mainThread())
                .filter(new Func1<ResponseModel, Boolean>() {
                    @Override
                    public Boolean call(ResponseModel responseModel) {
                        // Sender's subject carries replies for every request, and this keeps only
                        // those tagged for this screen.
                        return responseModel.TAG == Constants.Trans.SOS_SETTINGS_ACTV;
                    }
                })
                .subscribe(subscriber);

        // An unset IS_OUR_PHONE defaults to "0", so the security section and the initial state
        // query apply unless the setting holds another value.
        if (Settings.getString("IS_OUR_PHONE", "0").equals("0")) {
            findViewById(R.id.security).setVisibility(View.VISIBLE);

            Sender.newInstance().send(this, Requests.getSOSSecurityState(this), Constants.Trans.SOS_SETTINGS_ACTV);
            progress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies the checkbox value to titles, content visibility and storage. Turning it off also
     * clears the stored device address and name and stops bt, so the following updateDeviceName
     * finds an empty address and shows status 2.
     */
    private void enableOrDisable() {
        boolean isEnabled = enableBtnCheck.isChecked();

        enableBtnTitle.setText(isEnabled ? "Опрос портативной кнопки Включен" : "Опрос портативной кнопки Выключен");
        enableBtnSubtitle.setText(isEnabled ? "Нажмите, чтобы Выключить" : "Нажмите, чтобы Включить");

        content.setVisibility(isEnabled ? View.VISIBLE : View.GONE);

        Settings.setSetting("SOS_BTN_ENABLED", isEnabled);
        if (!isEnabled) {
            Settings.setSetting("SOS_BTN_ADR", "");
            Settings.setSetting("SOS_BTN_NAME", "");
            bt.stop();
        }
        updateDeviceName();
    }

    /**
     * Chooses the panel from storage alone: any non-empty SOS_BTN_ADR gives status 1, while null
     * or empty gives status 2. Status 0 comes only from Bluetooth events.
     */
    private void updateDeviceName() {
        if (!MTextUtils.isEmpty(Settings.getString("SOS_BTN_ADR", null))) {
            updateDeviceStatus(1);
        } else {
            updateDeviceStatus(2);
        }
    }

    /**
     * Status 0 shows the connected view in green with the battery level from bt at call time, 1
     * shows the off view in yellow and 2 shows the not-set-up view in red. Any other value changes
     * nothing.
     */
    private void updateDeviceStatus(int status) {
        switch (status) {
            case 0:
                statusColor.setBackgroundResource(R.drawable.sos_btn_stroke_green);
                deviceSmallStatus.setText("ВКЛЮЧЕНА");

                statusConnected.setVisibility(View.VISIBLE);
                statusNotCustomized.setVisibility(View.GONE);
                statusOff.setVisibility(View.GONE);

                deviceBatteryPercent.setText(bt.getDeviceBattery() + "%");
                break;
            case 1:
                statusColor.setBackgroundResource(R.drawable.sos_btn_stroke_yellow);
                deviceSmallStatus.setText("ВЫКЛЮЧЕНА");

                statusConnected.setVisibility(View.GONE);
                statusNotCustomized.setVisibility(View.GONE);
                statusOff.setVisibility(View.VISIBLE);
                break;
            case 2:
                statusColor.setBackgroundResource(R.drawable.sos_btn_stroke_red);
                deviceSmallStatus.setText("НЕ НАСТРОЕНА");

                statusConnected.setVisibility(View.GONE);
                statusNotCustomized.setVisibility(View.VISIBLE);
                statusOff.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Handles every toolbar item, the up arrow included, the same way as back: with polling on the
     * user must confirm the warning dialog before the screen closes.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (enableBtnCheck.isChecked()) {
            showWarminDialog();
        } else {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * With polling on, back only shows the warning; the screen closes from that dialog's OK
     * button.
     */
    @Override
    public void onBackPressed() {
        if (enableBtnCheck.isChecked()) {
            showWarminDialog();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The device is stored only on RESULT_OK for request 11, while updateDeviceName below runs
        // for every result, so a cancelled pairing just refreshes the panel.
        if (requestCode == 11) {
            if (resultCode == RESULT_OK) {
                // The extras EXTRA_ADDRESS and EXTRA_NAME are read from the returned intent; a
                // non-empty address makes updateDeviceName show status 1.
                Settings.setSetting("SOS_BTN_ADR", data.getStringExtra("EXTRA_ADDRESS"));
                Settings.setSetting("SOS_BTN_NAME", data.getStringExtra("EXTRA_NAME"));

                MessageDialog.Builder(this)
                        .title("Успешно")
                        .message("Кнопка успешно настроена.\nПожалуйста, ОТКЛЮЧИТЕ кнопку!")
                        .build().show();
            }
        }
        updateDeviceName();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Restored before super.onDestroy and before the unsubscribes, so the previous SOS status
        // is in place whichever way the screen was closed.
        ServiceBase.SOSState.setStatus(prevSOSStatus);
        super.onDestroy();

        if (subscriberBt != null) {
            subscriberBt.unsubscribe();
        }

        if (subscriber != null) {
            subscriber.unsubscribe();
        }
    }

    /**
     * The dialog offers only the OK button, so leaving through it always finishes the screen.
     */
    private void showWarminDialog() {
        MessageDialog.Builder(this)
                .title("ОТКЛЮЧИТЕ КНОПКУ")
                .message("Иначе сигнал SOS будет разослан водителям!")
                .positiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                        // finish() only schedules destruction, so the previous status is written
                        // back here at once rather than waiting for onDestroy, which writes it
                        // again.
                        ServiceBase.SOSState.setStatus(prevSOSStatus);
                    }
                })
                .build().show();
    }
}
