/*
 * Runs the login screen: the enter button, the keyboard's done action and every onStart call
 * enter(), which walks a fixed chain of checks and service codes before sending the login request
 * tagged ENTER_ACTV. Answers from Sender's subject are filtered to four tags and handled on the
 * main thread by the subscriber built in subscrib(). When no usable server is set, checkServer()
 * listens on MServer's subject, asks it to change server and re-runs enter() on the first value. A
 * successful answer stores the driver settings and opens MainActivity. Both subscriptions are
 * created from onStart and dropped in onStop.
 */
package com.melnelio.ui_activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.melnelio.R;
import com.melnelio.check.Check;
import com.melnelio.constants.Constants;
import com.melnelio.crash_processing.RoboErrorReporter;
import com.melnelio.crypter.Keyger;
import com.melnelio.custom_classes.Toast;
import com.melnelio.db.DBUtils;
import com.melnelio.db.Settings;
import com.melnelio.ipConfig.CheckServerExternally;
import com.melnelio.ipConfig.MServer;
import com.melnelio.log.Log;
import com.melnelio.model.ResponseModel;
import com.melnelio.receivers.SMSReceiver;
import com.melnelio.send_query.Requests;
import com.melnelio.send_query.Sender;
import com.melnelio.services.ServiceBase;
import com.melnelio.services.SoundUtil;
import com.melnelio.ui_dialog.main_dailogs.InputTextDialog;
import com.melnelio.utils.DeviceUuidFactory;
import com.melnelio.utils.InterfaceUtils;
import com.melnelio.utils.MTextUtils;
import com.melnelio.utils.Utils;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class EnterActivity extends BaseActivity {
    private static final String LOG = "LOG_ENTER_ACTIVITY";
    public static final String server = "0";
    public static int VERSION_CITY = 1;
    /**
     * Static, so it outlives this activity; set from "last_v" of a successful login answer,
     * falling back to 60 when that key is absent.
     */
    public static int lastVersion = 0;
    /**
     * Replaced by a fresh instance on each subscrib() call and unsubscribed in onStop.
     */
    private Subscriber<ResponseModel> subscriber;
    private Subscription serverCheck;
    private EditText phoneNumber;
    /**
     * Stays null for non-admin users, which turns writeDevLog into a no-op.
     */
    private TextView debugLog;

    /**
     * A message with what 0 resends the login request; it is posted delayed from enter() and after
     * a failed key event, and cleared whenever any filtered answer arrives.
     */
    private Handler reenterHanler;

    private ProgressBar progressBar;
    private Button enter;
    /**
     * Reset to 0 each time processingResponse handles an answer.
     */
    public volatile int maxReconnection = 0;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_enter);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        try {
            // A failure to set the logo is ignored so the toolbar is still installed as the action
            // bar.
            toolbar.setLogo(R.mipmap.ic_launcher);
        } catch (Exception ignored) {
        }
        setSupportActionBar(toolbar);

        phoneNumber = (EditText) findViewById(R.id.editText1);
        enter = (Button) findViewById(R.id.enter);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        if (Check.isAdmin(this, Check.ADMIN_ROLE.ADMIN)) {
            debugLog = (TextView) findViewById(R.id.debugLog);
            findViewById(R.id.debugLogL).setVisibility(View.VISIBLE);
        }

        enter.setOnClickListener(v -> enter());
        // Returning false lets the default editor action run after enter().
        phoneNumber.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                enter();
            }
            return false;
        });
        // A text login is saved URL-encoded (see enter), so it is shown decoded.
        phoneNumber.setText(Settings.getBoolean("IS_TEXT_LOGIN", false)
                ? Requests.urlDecodeUTF8(Settings.getString("phoneNumber", "")) : Settings.getString("phoneNumber", ""));

        // The flag is inverted: the phone keypad is used unless text login is on.
        changeInputType(!Settings.getBoolean("IS_TEXT_LOGIN", false));

        CheckBox loginIsTextCheck = (CheckBox) findViewById(R.id.loginIsText);
        loginIsTextCheck.setChecked(Settings.getBoolean("IS_TEXT_LOGIN", false));
        loginIsTextCheck.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Settings.setSetting("IS_TEXT_LOGIN", isChecked);
            changeInputType(!isChecked);
        });

        InterfaceUtils.init(this);

        new DeviceUuidFactory(this);
        // The factory instance is not kept; the static uuid is read right after construction, so
        // the constructor must run first.
        SMSReceiver.setUDID(DeviceUuidFactory.uuid.toString(), this);//присваиваем телефону уникальный код

        DBUtils.initDB(this);

        // Removes a leftover download/ACA.apk from external storage if one exists.
        File sd = Environment.getExternalStorageDirectory();
        File file = new File(sd.getPath() + "/download/ACA.apk");
        if (file.exists()) {
            file.delete();
        }

        // GLE is read only here, so the menu items that change it kill the process for the new
        // value to apply on the next start.
        MServer.GLE = Settings.getString("GLE", "1");
        MServer.newInstance().setRequestsPath(this);

        Log.i(LOG, "onCreate");
        // The callback ignores the message contents and always resends the login request;
        // returning true marks it handled.
        reenterHanler = new Handler(msg -> {
            writeDevLog("Повторный вход");
            Log.i(LOG, "ReEnter");
            Sender.newInstance().send(this, Requests.enter(this), Constants.Trans.ENTER_ACTV, true);
            return true;
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(LOG, "onStart");
        // Subscribing before enter() lets the answer to the request sent there reach this
        // activity.
        subscrib();
        SoundUtil.requestPlay(this, SoundUtil.TYPE_SOUND.TYPE_REQUEST, 80);
        enter();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (subscriber != null) {
            subscriber.unsubscribe();
        }
        // onStart checks the server again through enter
        if (serverCheck != null) {
            serverCheck.unsubscribe();
        }
        Log.i(LOG, "unsubscrib");
    }

    private void checkServer() {
        Log.i(LOG, "CheckServer");
        // Offline, only a toast is shown and the button state is left unchanged.
        if (Check.isOnline(this)) {
            if (serverCheck != null)
                serverCheck.unsubscribe();
            // The earlier check is cancelled first so only one server subscription is alive; it is
            // attached before changeServer so its emission is observed.
            serverCheck = MServer.newInstance().getPublishSubject()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<Integer>() {
                        @Override
                        public void onCompleted() {
                            // Completion or error without a value restores the button and hides
                            // the progress bar.
                            Toast.show(EnterActivity.this, "Нет подключения к интернету!", Toast.ERROR);
                            enter.setEnabled(true);
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(Throwable e) {
                            Toast.show(EnterActivity.this, "Ошибка!", Toast.ERROR);
                            enter.setEnabled(true);
                            progressBar.setVisibility(View.GONE);
                        }

                        @Override
                        public void onNext(Integer integer) {
                            Log.i(LOG, "CheckServer OK");
                            progressBar.setVisibility(View.GONE);
                            enter.setEnabled(true);
                            // The first value re-runs enter(), which now finds a server and goes
                            // on to validation; unsubscribing afterwards keeps later values from
                            // starting another login.
                            enter();
                            unsubscribe();
                        }
                    });
            Log.i(getClass().getSimpleName(), "CheckServerExternally server");
            // The button stays disabled until one of the three callbacks runs.
            enter.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
            MServer.newInstance().changeServer(EnterActivity.this);
        } else {
            Toast.show(EnterActivity.this, "Нет подключения к интернету!", Toast.ERROR);
        }
    }

    private void subscrib() {
        subscriber = new Subscriber<ResponseModel>() {
            @Override
            public void onCompleted() {
                Log.i(LOG, "onCompleted");
                // On completion or error a new subscriber is attached so later answers are still
                // handled.
                EnterActivity.this.subscrib();
            }

            @Override
            public void onError(Throwable e) {
                Log.i(LOG, "onError " + e.getMessage());
                EnterActivity.this.subscrib();
            }

            @Override
            public void onNext(ResponseModel responseModel) {
                Log.i(LOG, "onNext");
                // Any filtered answer cancels a pending delayed resend, so a late timer cannot
                // send a second login.
                reenterHanler.removeMessages(0);
                switch (responseModel.TAG) {
                    // Only ENTER_ACTV passes the filter besides the three named tags, so this
                    // branch handles the login answer.
                    default:
                        ResponseModel.STATUS cnt = responseModel.status;
                        if (cnt == ResponseModel.STATUS.OK) {
                            if (responseModel.response != null) {
                                processingResponse(responseModel.response);
                            } else {
                                // An OK status with no body leads to a server change, after which
                                // enter() is tried again.
                                EnterActivity.this.checkServer();
                            }
                        } else {
                            // Other statuses restore the button; WITHOUT_PROCESSING does so
                            // without an error toast.
                            if (cnt != ResponseModel.STATUS.WITHOUT_PROCESSING) {
                                Toast.show(EnterActivity.this, "Ошибка подключения!", Toast.ERROR);
                            }
                            enter.setEnabled(true);
                            progressBar.setVisibility(View.GONE);
                        }
                        break;
                    case EVENT_KEY_GENERATED:
                        // On success enter() runs again; otherwise the login request is resent
                        // directly after 100 ms, skipping enter()'s checks.
                        if (responseModel.status == ResponseModel.STATUS.OK) {
                            EnterActivity.this.enter();
                        } else {
                            reenterHanler.removeMessages(0);
                            reenterHanler.sendEmptyMessageDelayed(0, 100);
                        }
                        break;
                    case EVENT_KEYGER_INCORRECT_PASS:
                        enter.setEnabled(true);
                        progressBar.setVisibility(View.GONE);
                        Toast.show(EnterActivity.this
                                , "Невозможно выполнить вход. Обратитесь в техподдержку.", Toast.ERROR);
                        break;
                    case EVENT_KEYGER_LOG:
                        // Key generator messages only go to the admin debug log.
                        writeDevLog(responseModel.response.optString("text"));
                        break;
                }
            }
        };

        Sender.newInstance().getPublishSubject()
                .filter(responseModel ->
                        responseModel.TAG == Constants.Trans.ENTER_ACTV ||
                        responseModel.TAG == Constants.Trans.EVENT_KEY_GENERATED ||
                        responseModel.TAG == Constants.Trans.EVENT_KEYGER_INCORRECT_PASS ||
                        responseModel.TAG == Constants.Trans.EVENT_KEYGER_LOG)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }

    /**
     * The first matching branch wins: online check, empty field, the "0000" code, "setcity"
     * (reachable only while WORK_CITY is empty; any other text then does nothing), "setphone",
     * server check, then validation and sending.
     */
    private void enter() {
        Log.i(LOG, "Enter");
        writeDevLog("Enter");
        if (!Check.isOnline(this)) {
            Toast.show(this, "Нет подключения к интернету.", Toast.ERROR);
        } else if (phoneNumber.getText().length() <= 0) {
            Toast.show(this, "Введите номер телефона!", Toast.ERROR);
        } else if (phoneNumber.getText().toString().equals("0000")) {//открываем поле для ввода логина и пароля
            // "0000" switches the field to masked text and clears it so a login can be typed.
            phoneNumber.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            phoneNumber.setText("");
        } else if (MTextUtils.isEmpty(MServer.WORK_CITY)) {
            if (phoneNumber.getText().toString().equals("setcity")) {
                phoneNumber.setText("");
                InputTextDialog.Builder(this, (dialog, text) -> {
                    Settings.setSetting("WORK_CITY", text);
                    MServer.newInstance().setRequestsPath(this);
                    Toast.show(EnterActivity.this, "Программа автоматически закроется", Toast.INFO);
                    // The activity is closed after the city is saved and the request paths are
                    // rebuilt.
                    finish();
                })
                        .title("Введите город")
                        .hint("Город")
                        .positiveButton("Сохранить")
                        .negativeButton("Отмена")
                        .build().show();
            }
        } else if (phoneNumber.getText().toString().equals("setphone")) {//узнаем это телефон автопарка или нет
            phoneNumber.setText("");
            InputTextDialog.Builder(this, (dialog, text) -> {
                // Only "1" or "0" is stored as IS_OUR_PHONE; any other text changes nothing.
                switch (text) {
                    case "1":
                        Settings.setSetting("IS_OUR_PHONE", text);
                        Toast.show(this, "Телефон установлен как собственность автопарка", Toast.OK);
                        break;
                    case "0":
                        Settings.setSetting("IS_OUR_PHONE", text);
                        Toast.show(this, "Телефон больше не является частью автопарка", Toast.OK);
                        break;
                    default:
                        Toast.show(this, "Команда не распознана", Toast.ERROR);
                        break;
                }
            })
                    .title("Установка собственности телефона")
                    .hint("Введите сюда")
                    .positiveButton("Сохранить")
                    .negativeButton("Отмена")
                    .build().show();

        } else if (!MServer.isServerAssigned() || MServer.isDefaultServer()) {
            // checkServer() calls enter() again once a server is set, so this branch resumes the
            // login.
            checkServer();
        } else if (phoneNumberIsCorrect()) {
            // Text logins are stored URL-encoded, matching the decoding in onCreate.
            Settings.setSetting("phoneNumber", Settings.getBoolean("IS_TEXT_LOGIN", false)
                    ? Requests.urlEncodeUTF8(phoneNumber.getText().toString()) : phoneNumber.getText().toString());
            Settings.setSetting("IMEI", Utils.getIMEI(this));

            // When a key must be generated, nothing is sent now; the 15000 ms timer resends the
            // request unless a key event or another answer arrives first.
            if (!Keyger.getInstance(this).isNeedGenerateKey()) {
                Log.i(LOG, "SendRequest");
                Sender.newInstance().send(this, Requests.enter(this), Constants.Trans.ENTER_ACTV, true);
            } else {
                Log.i(LOG, "Generate key");
                reenterHanler.sendEmptyMessageDelayed(0, 15000);
            }
            enter.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Besides validating, this rewrites a phone entry in the field, so enter() saves the
     * normalized form. A text login must be non-empty and not all digits: "12345" fails, "a12"
     * passes.
     */
    private boolean phoneNumberIsCorrect() {//если не корректно вернёт false
        boolean isCorrect = true;
        if (Settings.getBoolean("IS_TEXT_LOGIN", false)) {
            if (phoneNumber.length() > 0 && !Pattern.compile("\\d+").matcher(phoneNumber.getText().toString()).matches()) {
                return true;
            } else {
                Toast.show(this, "Позывной включает как минимум 1 букву. Проверьте и исправьте", Toast.ERROR);
                isCorrect = false;
            }
        } else if (phoneNumber.length() < 5) {
            Toast.show(this, "Не правильно введен номер телефона!", Toast.ERROR);
            isCorrect = false;
        } else {
            // Normalization examples: "+79161234567" loses the plus; "89161234567" becomes
            // "79161234567"; "9161234567" gets a leading 7. Each ends with 11 characters and
            // passes.
            if (phoneNumber.getText().charAt(0) == '+') {//убираем с номера +
                phoneNumber.setText(phoneNumber.getText().subSequence(1, phoneNumber.getText().length()));
            }
            if (phoneNumber.getText().charAt(0) == '8') {//убираем с номера 8 и ставим на её место 7
                phoneNumber.setText("7"
                        + phoneNumber.getText().subSequence(1, phoneNumber.getText().length()));
            }
            if (phoneNumber.getText().charAt(0) != '7') {//если номер начитнается не с 7 ставим её в начало
                phoneNumber.setText("7" + phoneNumber.getText());
            }
            // Any other length after normalization, for example "7123456" from "123456", is
            // rejected.
            if (phoneNumber.length() != 11) {
                Toast.show(this, "Не правильно введен номер телефона!", Toast.ERROR);
                isCorrect = false;
            }
        }
        return isCorrect;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_enter, menu);
        // The item at index 4 of the inflated menu is shown only to admins.
        menu.getItem(4).setVisible(Check.isAdmin(this, Check.ADMIN_ROLE.ADMIN));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isOk = true;
        switch (item.getItemId()) {
            case R.id.action_gle_1:
                Settings.setSetting("GLE", "1");
                Toast.show(EnterActivity.this, "Телефон переведен в режим работы со стандартное Сим-Картой", Toast.OK);
                // The process is killed because GLE is applied only in onCreate.
                android.os.Process.killProcess(android.os.Process.myPid());
                break;
            case R.id.action_gle_0:
                Settings.setSetting("GLE", "0");
                Toast.show(EnterActivity.this, "Телефон переведен в режим работы со специальной Сим-Картой", Toast.OK);
                android.os.Process.killProcess(android.os.Process.myPid());
                break;
            case R.id.action_quit:
                // Clearing the saved number leaves the field empty on the next launch; any failure
                // while stopping ServiceBase is ignored.
                Settings.setSetting("phoneNumber", "");
                Toast.show(EnterActivity.this, "Выход...", Toast.INFO);
                try {
                    stopService(new Intent(this, ServiceBase.class));
                } catch (Exception ignored) {
                }
                finish();
                break;
            case R.id.clear_aes:
                Keyger.clear();
                break;
            default:
                isOk = super.onOptionsItemSelected(item);
                break;
        }
        return isOk;
    }

    /**
     * Handles the server answer to the login request.
     */
    private void processingResponse(JSONObject jObj) {
        if (jObj != null) {
            Log.i(LOG, "Response " + jObj.toString());
            enter.setEnabled(true);
            progressBar.setVisibility(View.GONE);
            maxReconnection = 0;
            // optInt gives -2 when "sts" is missing or not a number, so that case shares the
            // read-error branch.
            int status = jObj.optInt("sts", -2);
            switch (status) {
                case -1:
                    Toast.show(this, "Невозможно выполнить вход. Обратитесь в техподдержку.", Toast.ERROR);
                    RoboErrorReporter.writeToFile("Can't loggin...", EnterActivity.this);
                    break;
                case -2:
                    Toast.show(this, "Ошибка чтения ответа. Код 1", Toast.ERROR);
                    RoboErrorReporter.writeToFile("Ошибка чтения ответа. Код 1", EnterActivity.this);
                    break;
                case 1://успешная регистрация
                    Settings.setSetting("SERVER_DATE", jObj.optString("cts", ""));
                    // The "status" extra of the intent that opened this screen, 0 when absent, is
                    // passed on to MainActivity as EXTRA_STATUS.
                    int stsFromService = getIntent().getIntExtra("status", 0);
                    lastVersion = jObj.optInt("last_v", 60);
                    Settings.setSetting("driverId", jObj.optString("id_dr"));
                    // "dsw" is split on ';' and empty pieces are skipped, so "a;;b" saves a and b.
                    String dswList[] = jObj.optString("dsw", "").split(";");
                    for (String dsw : dswList) {
                        if (dsw.length() > 0) {
                            CheckServerExternally.saveToSettings(EnterActivity.this, dsw);
                        }
                    }
                    // The geo zone mode defaults to 0 when the answer lacks "zm".
                    Settings.setSetting("GEO_ZONE_MODE", jObj.optInt("zm", 0));
                    Toast.show(EnterActivity.this, "Вход выполнен", Toast.OK);
                    startActivity(new Intent(this, MainActivity.class).putExtra("EXTRA_STATUS",stsFromService));
                    this.finish();
                    Log.i(getClass().getSimpleName(), "START");
                    break;
                default:
                    // Unknown status codes are shown in full in the admin debug log.
                    writeDevLog(jObj.toString());
                    Toast.show(EnterActivity.this, "Неудалось войти! Проверьте правильно ли введен номер телефон или обратитесь в техподдержду.", Toast.ERROR);
                    break;
            }
        }
    }

    /**
     * Both layouts keep the password variation, so the entry stays masked.
     */
    private void changeInputType(boolean isPhone) {
        if (isPhone) {
            phoneNumber.setInputType(InputType.TYPE_CLASS_PHONE | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            phoneNumber.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    private void writeDevLog(String text) {
        if (debugLog != null) {
            // Each entry gets a HH:mm:ss prefix formatted with Locale.US and ends with a newline.
            debugLog.append((new SimpleDateFormat("HH:mm:ss", Locale.US)).format(new Date()) + " " + text + "\n");
        }
    }
}
