/*
 * Converts requests into the framed wire text that TCPSender queues, and converts each received
 * line back into a ResponseModel published on Sender's subject. A framed line starts and ends with
 * '*'. After the first star comes either '=' followed by an encrypted payload, or a version number
 * that is resolved through the TCP_SDC cache. Parsing writes TCP_SDC's cached reply, its version
 * and the authorization flag, and createRequest reads them to choose between the short and full
 * request forms. The returned Status tells TCPSender how to adjust its counters.
 */
package com.melnelio.send_query;

import android.net.Uri;

import com.melnelio.application.App;
import com.melnelio.constants.Constants;
import com.melnelio.constants.Constants.Trans;
import com.melnelio.crypter.Crypt;
import com.melnelio.crypter.CryptAES;
import com.melnelio.crypter.Keyger;
import com.melnelio.custom_classes.Toast;
import com.melnelio.db.Settings;
import com.melnelio.log.Log;
import com.melnelio.model.ResponseModel;
import com.melnelio.services.ServiceBase;
import com.melnelio.utils.MTextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

class TCPUtils {

    private static final String LOG = Log.LOG_TCP_SENDER;

    enum Status {
        DEF, MAX_CONNECTIONS, CLEAR_NUM_SEND_ATTEMPT
    }

    private Keyger keyger;

    TCPUtils(Keyger keyger) {
        this.keyger = keyger;
    }

    /**
     * Returns MAX_CONNECTIONS when av is 1, and CLEAR_NUM_SEND_ATTEMPT for any other reply except
     * UPDATE_TCP_STATUS. It returns DEF on early returns, on NOT_PROCESSING_REQUEST and on
     * unframed lines. message must be non-empty.
     */
    Status parseResponse(String message, Trans tag) { // tag: the HTTP request's own tag, null for TCP
        Status retStatus = Status.DEF;
        // Reset on every call and set only on a cache hit, so IS_LAST_SDC always describes the
        // latest parse.
        TCP_SDC.IS_LAST_SDC = false; // сброс положения sdc к случаю не sdc
        Log.d(LOG, "parse message " + message);
        if (message.charAt(0) == '*' && message.charAt(message.length() - 1) == '*') {
            String str;
            // The text between "*=" and the closing star is decrypted and then URI-decoded.
            if (message.charAt(1) == '=') {
                str = Uri.decode(Crypt.decrypt(message.substring(2, message.length() - 1)));
            } else { // SDC VERSION
                String sdc_message = message.substring(1, message.length() - 1);
                // The body "|" (the line "*|*") resets the cache without publishing anything.
                if (sdc_message.compareTo("|") == 0) { // сброс sdc
                    TCP_SDC.clear();
                    return retStatus;
                }
                // Example: "*42*" with cached version 42 and a cache younger than five minutes
                // replays the stored JSON. Any other number, or an expired cache, clears the cache
                // and returns DEF.
                long sdc_rec = -1;
                try {
                    sdc_rec = Long.parseLong(sdc_message);
                } catch (Exception ignored) {
                }
                if (sdc_rec == TCP_SDC.getSDCVersion() && !TCP_SDC.cacheIsOld()) {
                    str = TCP_SDC.getSDCJSON();
                    TCP_SDC.IS_LAST_SDC = true;
                } else {
                    if (TCP_SDC.cacheIsOld())
                        Log.d(LOG, "[TCPSender] Cache Old!");
                    TCP_SDC.clear();
                    return retStatus;
                }
            }
            // A "*~" prefix marks an inner AES layer. A failed decode or a missing key turns AES
            // off in Keyger.
            if (str.startsWith("*~")) { // AES
                Log.d(LOG, "DECRYPT AES");
                if (keyger.getAesKey() != null) {
                    str = CryptAES.decodeString(keyger.getAesKey(), str.substring(2, str.length()));
                    if (str == null) { // расшифровать не удалось
                        keyger.disableAES();
                        return retStatus;
                    }
                    Log.d(LOG, "[TCPSender] Receive Message AES");
                } else keyger.disableAES();
            }
            Log.d(LOG, "[TCPSender] Response " + str);
            JSONObject jObj = null;
            // A given tag overrides the reply's "trans" field; with neither, WITHOUT_PROCESSING is
            // used.
            Trans trans = tag != null ? tag : Trans.WITHOUT_PROCESSING;
            int av = -1, status = -1;
            long sdc = -1; // для ServiceBase

            // A body that is not JSON leaves av, status and sdc at -1 and jObj null. It then falls
            // through and is published as OK with a null object.
            try {
                jObj = new JSONObject(str);
                if (tag == null && jObj.has("trans")) trans = Trans.from(jObj.getInt("trans"));
                if (jObj.has("av")) av = jObj.getInt("av");
                if (jObj.has("sts")) status = jObj.getInt("sts");
                if (jObj.has("sdc")) sdc = jObj.getLong("sdc");
            } catch (Exception ignored) {
            }

            if (av == 1) {
                retStatus = Status.MAX_CONNECTIONS;
            } else
                if (trans == Trans.UPDATE_TCP_STATUS) {
                    // мы создаем этот статус сами -> не пересылаем
                } else {
                    retStatus = Status.CLEAR_NUM_SEND_ATTEMPT; // ОЧИЩАЕМ СЧЕТЧИК!
                    // For SERVICE_BASE, status 1 stores the reply and its version for later replay
                    // and grants authorization. Any other status withdraws authorization, so
                    // createRequest sends full requests.
                    if (trans == Trans.SERVICE_BASE) {
                        if (status == 1) {
                            if (sdc != -1) TCP_SDC.setLastJSON(str, sdc);
                            TCP_SDC.setAuthSDC(true);
                        } else TCP_SDC.setAuthSDC(false);
                    }
                    // Removes the transaction whose id is in "rtr", defaulting to 0.
                    if (jObj != null)
                        TransactionControl.getInstance().removeTransactionById(jObj.optInt("rtr", 0));
                    // The result is downgraded to DEF here, so this reply does not reset the
                    // attempt counter. The toast is skipped for SERVICE_BASE.
                    if (status == Constants.Statuses.NOT_PROCESSING_REQUEST) {
                        if (trans != Trans.SERVICE_BASE)
                            Toast.show(App.getInstance().getContext(),
                                    "В данный момент невозможно выполнить запрос, попробуйте позже!",
                                    Toast.ERROR, Toast.LENG_LONG);
                        Sender.newInstance().getPublishSubject().onNext(new ResponseModel(trans, ResponseModel.STATUS.WITHOUT_PROCESSING));
                        retStatus = Status.DEF;
                    } else if (status == 115) {
                        ServiceBase.WorkedData.needUpdateIndeterminately();
                    } else Sender.newInstance().getPublishSubject().onNext(new ResponseModel(trans, jObj, ResponseModel.STATUS.OK));
                }
        } else if (message.compareTo("giuu") == 0) {
            TCP_SDC.clear(); // удаленный сброс sdc
        } else
            TCP_SDC.setAuthSDC(false); // в любом другом случае -> авторизация невалид
        return retStatus;
    }

    /**
     * Uses the short form "*lat,lng,speed,version*" only for SERVICE_BASE, when the server has
     * authorized it and TCP_SDC allows sending it. Otherwise it builds the full encrypted query.
     */
    String createRequest(String req, Trans trans) {
        String dataSend;
        if (trans == Trans.SERVICE_BASE && TCP_SDC.getAuthSDC() && TCP_SDC.getCanSendSDC()) {
            dataSend = "*" + ServiceBase.getLatDouble(true) + "," + ServiceBase.getLngDouble(true) + "," +
                    ServiceBase.getSpeed() + "," + TCP_SDC.getSDCVersion() + "*";
            Log.i(LOG, "TCP_SDC " + dataSend);
        } else {
            Calendar c = Calendar.getInstance();
            String day;
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String date;
            // Takes the date from the SERVER_DATE setting when it is present and parses; otherwise
            // it uses the device clock.
            if (MTextUtils.isEmpty(Settings.getString("SERVER_DATE", null))) {
                date = df.format(c.getTime());
                day = Integer.toString(c.get(Calendar.DAY_OF_MONTH));
            } else {
                SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                try {
                    Date sDate = sDateFormat.parse(Settings.getString("SERVER_DATE", ""));
                    date = df.format(sDate);
                    day = String.valueOf(sDate.getDate());
                } catch (ParseException e) {
                    date = df.format(c.getTime());
                    day = Integer.toString(c.get(Calendar.DAY_OF_MONTH));
                }
            }
            dataSend = "*=";
            // The credential is a fixed prefix, then the day of the month, then the md5 of the
            // date, with the character at index 10 removed. Example: with day "7", prefix and day
            // give 6 characters, so index 10 is the fifth character of the md5.
            String pass = "hGi53" + day + MTextUtils.md5(date);
            pass = pass.substring(0, 10) + pass.substring(11);
            String tempReq = "nameTCP=DRIVER_ANDROID&passTCP=" +
                    pass + "&" + req;
            Log.d(LOG, "ADD" + ((keyger.isWithAES() && !keyger.isGenerateKeyRunning()) ? " CRYPTED_AES " : " ") + req);
            // When AES applies, the whole query is AES-encoded and the phone number is appended.
            // The outer Crypt encoding and the "*=" framing apply in both cases.
            if (keyger.isWithAES() && !keyger.isGenerateKeyRunning()) {
                tempReq = "*=" + CryptAES.encodeString(keyger.getAesKey(),
                        tempReq) + "&pass=" +
                        Settings.getString("phoneNumber", "");
            }
            dataSend += Crypt.encodeString(tempReq);
            dataSend += "*";
        }
        return dataSend;
    }

    /**
     * Publishes the values as strings, with flags as "1" or "0", under UPDATE_TCP_STATUS, the same
     * Trans that parseResponse does not forward when it arrives from the socket.
     */
    synchronized void updateTCPStatusBar(int skipTCP, boolean isEnTCP, boolean isUseTCP, int numReconnections) {
        JSONObject jobj = new JSONObject();
        try {
            jobj.put("useTCP", isEnTCP ? "1" : "0");
            jobj.put("isTCPUse", isUseTCP ? "1" : "0");
            jobj.put("reConnections", Integer.toString(numReconnections));
            jobj.put("skipTCP", Integer.toString(skipTCP));
            Sender.newInstance().getPublishSubject().onNext(new ResponseModel(Trans.UPDATE_TCP_STATUS, jobj, ResponseModel.STATUS.OK));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
