package com.melnelio.crypter;

import android.content.Context;
import android.os.Handler;

import com.melnelio.check.Check;
import com.melnelio.constants.Constants;
import com.melnelio.custom_classes.Toast;
import com.melnelio.db.Settings;
import com.melnelio.ipConfig.MServer;
import com.melnelio.log.Log;
import com.melnelio.model.ResponseModel;
import com.melnelio.send_query.Requests;
import com.melnelio.send_query.Sender;
import com.melnelio.utils.MTextUtils;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ConstantConditions")
public class Keyger {

    private static Keyger instance;


    private Context ctx;

    private boolean withAES = false;
    private boolean generateKeyIsRunning = false;
    private long startTimeGenerateKey = -1;

    private String aesKey = null;

    private static BigInteger privateKey, prime, generator, publicKey;

    private int numAttemptGenerateKey = 0;


    private Keyger(Context ctx) {
        this.withAES = isAESKeyCorrect() && !isAESDisabled();
        aesKey = Settings.getString("AES_KEY", null);
        this.ctx = ctx;
    }


    public static Keyger getInstance(Context ctx) {
        if (instance == null) {
            instance = new Keyger(ctx);
        }

        return instance;
    }


    private void generateKey() {
        if (!generateKeyIsRunning) {

            writeLog("Начало генерации ключа");

            Log.i("LOG_KEYGER", "generate Key");

            numAttemptGenerateKey++;
            withAES = false;
            generateKeyIsRunning = true;
            startTimeGenerateKey = System.currentTimeMillis();

            new Thread(() -> {

                privateKey = BigInteger.probablePrime(512, new SecureRandom());
                generator = new BigInteger("5");
                prime = BigInteger.probablePrime(512, new SecureRandom());
                publicKey = generator.modPow(privateKey, prime);

                String server = MServer.newInstance().getURL(ctx);

                if (!server.endsWith("_off.php")) {
                    server = server.replace(".php", "_off.php");
                }

                writeLog("Обмен ключами");
                Sender.newInstance().send(ctx,
                        server,
                        Requests.generateSecretKey(ctx, Constants.Trans.KEY_GENERATOR, generator.toString(), prime.toString(), publicKey.toString()),
                        Constants.Trans.KEY_GENERATOR,
                        true);
            }).start();
        }
    }



    public void regenerateIfPossible() {
        withAES = false;
        generateKeyIsRunning = false;

        if (numAttemptGenerateKey < 2) {
            if (Check.isAdmin(ctx, Check.ADMIN_ROLE.ADMIN)) {
                Toast.show(ctx, "AES: Повторная генерация ключа", Toast.ERROR, Toast.LENG_LONG);
                writeLog("Повторная генерация ключа");
            }
            Log.i("LOG_KEYGER", "Attemp generate key");
            generateKey();
        }
        else {
            disableGenerating();
        }
    }



    public void disableAES() {
        disableGenerating();
        Settings.setSetting("TIME_BEFORE_DISABLED_AES", System.currentTimeMillis() + 600000L);

        writeLog("Выключение АЕС на 10 мин");
        Log.i("LOG_KEYGER", "Disable AES on 10 min");
    }


    public void disableGenerating() {
        withAES = false;
        generateKeyIsRunning = false;
        numAttemptGenerateKey = 0;
        startTimeGenerateKey = -1;

        writeLog("Остановка генерации");
        Log.i("LOG_KEYGER", "disableGenerating");

        Sender.newInstance().getPublishSubject().onNext(new ResponseModel(Constants.Trans.EVENT_KEY_GENERATED, ResponseModel.STATUS.ERROR));
    }



    public void parseResponse(Constants.Trans tag, int status, JSONObject response) {
        Log.i("LOG_KEYGER", "Parse response " + response.toString());


        if (status == Constants.Statuses.INCORRECT_SECRET_KEY || status == Constants.Statuses.BAN || status == Constants.Statuses.NOT_USE_AES) {

            if (status == Constants.Statuses.NOT_USE_AES) {
                Log.i("LOG_KEYGER", "Not Use AES");

                writeLog(status + " Не использовать АЕС");

                withAES = false;
                generateKeyIsRunning = false;
                startTimeGenerateKey = -1;

                if (Check.isAdmin(ctx, Check.ADMIN_ROLE.ADMIN)) {
                    Toast.show(ctx, "AES: -407 Отключение на сутки", Toast.ERROR, Toast.LENG_LONG);
                }


                Settings.setSetting("TIME_BEFORE_DISABLED_AES", System.currentTimeMillis() + 86400000L);
                Settings.setSetting("TIME_GENERATE_AES", -1);

                Sender.newInstance().getPublishSubject().onNext(new ResponseModel(Constants.Trans.EVENT_KEY_GENERATED, ResponseModel.STATUS.ERROR));
            }
            else {
                generateKeyIsRunning = false;

                Log.i("LOG_KEYGER", "Bad status " + status);

                if ((numAttemptGenerateKey < 2)
                        && (tag == Constants.Trans.ENTER_ACTV || tag == Constants.Trans.KEY_GENERATOR)) {
                    generateKey();

                    writeLog(String.valueOf(status));
                }
                else {

                    if (Check.isAdmin(ctx, Check.ADMIN_ROLE.ADMIN)) {
                        writeLog(status + " Отключение на 10 мин.");
                    }


                    Settings.setSetting("TIME_BEFORE_DISABLED_AES", System.currentTimeMillis() + 600000L);

                    Log.i("LOG_KEYGER", "Num Attempt " + numAttemptGenerateKey);
                    Settings.setSetting("TIME_GENERATE_AES", -1);
                    numAttemptGenerateKey = 0;
                    withAES = false;
                    startTimeGenerateKey = -1;

                    if (tag == Constants.Trans.ENTER_ACTV) {
                        Sender.newInstance().getPublishSubject().onNext(new ResponseModel(Constants.Trans.EVENT_KEY_GENERATED, ResponseModel.STATUS.ERROR));
                    }

                }
            }


        }
        else if (status == 113) {

            writeLog( status + " Отправка колбэка");

            Log.i("LOG_KEYGER", "113 " + response.toString());
            BigInteger mB = new BigInteger(response.optString("B"));

            aesKey = Requests.MD5(mB.modPow(privateKey, prime).toString());

            String server = MServer.newInstance().getURL(ctx);
            if (!server.endsWith("_off.php")) {
                server = server.replace(".php", "_off.php");
            }

            String url = server;

            String req = "*=" + CryptAES.encodeString(aesKey, Requests.secretKeyCallback(ctx, Constants.Trans.KEY_GENERATOR)) +
                    "&pass=" + Settings.getString("phoneNumber", "") + "&type=79";

            Log.i("LOG_KEYGER", "Req " + Requests.secretKeyCallback(ctx, Constants.Trans.KEY_GENERATOR));
            Log.i("LOG_KEYGER", "Callback " + url + " " + req);

            new Handler().postDelayed(() -> Sender.newInstance().send(ctx, url, req, Constants.Trans.KEY_GENERATOR, true), 1000);

        }
        else if (status == 114) {

            writeLog(status + " Ключ принят");
            Log.i("LOG_KEYGER", "114 Accept key");


            numAttemptGenerateKey = 0;
            withAES = true;
            generateKeyIsRunning = false;
            startTimeGenerateKey = -1;

            Settings.setSetting("TIME_GENERATE_AES", System.currentTimeMillis());
            Settings.setSetting("AES_KEY", aesKey);

            new Handler().postDelayed(() -> Sender.newInstance().getPublishSubject().onNext(new ResponseModel(Constants.Trans.EVENT_KEY_GENERATED, ResponseModel.STATUS.OK)), 1500);
        }
        else if (status == Constants.Statuses.INCORRECT_PASS) {
            numAttemptGenerateKey = 0;
            generateKeyIsRunning = false;
            startTimeGenerateKey = -1;

            writeLog(status + " Не правильный пароль");
            Sender.newInstance().getPublishSubject().onNext(new ResponseModel(Constants.Trans.EVENT_KEYGER_INCORRECT_PASS, ResponseModel.STATUS.OK));
        }
    }





    public boolean isNeedGenerateKey() {
        boolean needGenerate = false;

        if (isAESDisabled()) {
            Log.i("LOG_KEYGER", "AES disabled");
        }
        else {
            if (isAESKeyCorrect()) {
                if (Check.isAdmin(ctx, Check.ADMIN_ROLE.ADMIN)) {
                    writeLog("Ключ корректный");
                }

                Log.i("LOG_KEYGER", "AES key is correct");
            }
            else {
                if (Check.isAdmin(ctx, Check.ADMIN_ROLE.ADMIN)) {
                    writeLog("Требуется генерация ключа");
                }

                Log.i("LOG_KEYGER", "Need new key");
                generateKey();
                needGenerate = true;
            }
        }

        return needGenerate;
    }


    private boolean isAESKeyCorrect() {
        return System.currentTimeMillis() - Settings.getLong("TIME_GENERATE_AES", -1) <= 86400000L;
    }


    private boolean isAESDisabled() {
        long diff = Settings.getLong("TIME_BEFORE_DISABLED_AES", -1);

        boolean res = diff > System.currentTimeMillis();

        if (Check.isAdmin(ctx, Check.ADMIN_ROLE.ADMIN) && res) {
            Log.i("LOG_KEYGER", "Disabled sub=" + (diff - System.currentTimeMillis()));
            writeLog("АЕС Выключен на " + MTextUtils.getFormattedTime((diff - System.currentTimeMillis()) / 1000) + " мин");
        }

        return res;
    }


    public boolean isWithAES() {
        return withAES;
    }

    public boolean isGenerateKeyRunning() {
        if (generateKeyIsRunning &&
                (System.currentTimeMillis() - startTimeGenerateKey) > 10000) {
            generateKeyIsRunning = false;

            Settings.setSetting("TIME_BEFORE_DISABLED_AES", System.currentTimeMillis() + 600000L);
        }

        return generateKeyIsRunning;
    }

    public String getAesKey() {
        if (aesKey == null) {
            aesKey = Settings.getString("AES_KEY", null);
        }

        return aesKey;
    }


    public static void clear() {
        Settings.setSetting("AES_KEY", "");
        Settings.setSetting("TIME_GENERATE_AES", -1L);
        Settings.setSetting("TIME_BEFORE_DISABLED_AES", -1L);
    }

    private void writeLog(String message) {
        JSONObject response = new JSONObject();
        try {
            response.put("text", message);
            Sender.newInstance().getPublishSubject().onNext(new ResponseModel(Constants.Trans.EVENT_KEYGER_LOG, response, ResponseModel.STATUS.OK));
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }


}
