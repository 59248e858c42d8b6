package com.melnelio.send_query;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.melnelio.application.App;
import com.melnelio.constants.Constants;
import com.melnelio.constants.Constants.Trans;
import com.melnelio.crypter.CryptAES;
import com.melnelio.crypter.Keyger;
import com.melnelio.db.Settings;
import com.melnelio.ipConfig.MServer;
import com.melnelio.log.Log;
import com.melnelio.model.ResponseModel;

import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.PublishSubject;

/**
 * Sends the Requests query strings: over TCP (TCPSender) while TCP is in use, else as HTTP GET
 * "url?request" with Volley. An HTTP reply body is the same frame as a TCP reply line and is parsed
 * by TCPUtils, but tagged with the request's own Trans. Every reply, error and event goes to the
 * one publish subject.
 */
public class Sender {

    private static final String LOG = Log.LOG_HTTP_SENDER;
    private static Sender instance;

    private final PublishSubject<ResponseModel> publishSubject = PublishSubject.create();
    private RequestQueue queue;
    private TCPSender tcpSender;
    private TCPUtils tcpUtils;
    private boolean useTCP = false;

    private Sender() {
        // Key exchange replies and AES failures (-405..-408) finish in Keyger.
        publishSubject.filter(r -> r.status == ResponseModel.STATUS.OK && r.response != null
                && (r.TAG == Trans.KEY_GENERATOR || (r.response.optInt("sts") <= -405 && r.response.optInt("sts") >= -408)))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(r -> {
                    try {
                        Keyger.getInstance(App.getInstance().getContext()).parseResponse(r.TAG, r.response.optInt("sts"), r.response);
                    } catch (Exception e) {
                        Log.i(LOG, "Keyger " + e);
                    }
                });
    }

    public static synchronized Sender newInstance() {
        if (instance == null) instance = new Sender();
        return instance;
    }

    public PublishSubject<ResponseModel> getPublishSubject() {
        return publishSubject;
    }

    public void send(Context ctx, String request, Trans tag) {
        send(ctx, request, tag, false);
    }

    public void send(Context ctx, String request, Trans tag, boolean withoutTransaction) {
        // The main screen's timer asks for the TCP state bar: answered here, not by the server.
        if (request.startsWith("type=" + Constants.Actions.UPDATE_TCP_STATUS_TIMER + "&")) {
            updateTCPStatusBar(-1);
            return;
        }
        if (tcp().getConfig().IS_USE_TCP()) {
            request = prepare(ctx, request, tag, withoutTransaction);
            if (request != null) tcp().add(request, tag);
        } else {
            if (useTCP) tcp().getConfig().decSkipSends();
            send(ctx, MServer.newInstance().getURL(ctx), request, tag, withoutTransaction);
        }
    }

    public void send(Context ctx, String url, String request, Trans tag, boolean withoutTransaction) {
        send(ctx, url, request, tag, withoutTransaction, false);
    }

    /**
     * Always HTTP. isRepeat marks a TransactionControl repeat, whose request already carries its rtr.
     */
    public void send(Context ctx, String url, String request, Trans tag, boolean withoutTransaction, boolean isRepeat) {
        request = prepare(ctx, request, tag, withoutTransaction);
        if (request == null) return;
        Keyger keyger = Keyger.getInstance(ctx);
        Log.i(LOG, (isRepeat ? "REPEAT " : "SEND ") + tag + " " + url + " " + request);
        if (keyger.isWithAES() && !keyger.isGenerateKeyRunning())
            request = "*=" + CryptAES.encodeString(keyger.getAesKey(), request) + "&pass=" + Settings.getString("phoneNumber", "");
        StringRequest r = new StringRequest(url + (url.endsWith("?") ? "" : "?") + request, body -> {
            Log.i(LOG, "RESPONSE " + tag + " " + body);
            body = body.trim();
            if (body.length() >= 3) utils(ctx).parseResponse(body, tag);
            else publishSubject.onNext(new ResponseModel(tag, ResponseModel.STATUS.ERROR));
        }, error -> {
            Log.i(LOG, "ERROR " + tag + " " + error);
            publishSubject.onNext(new ResponseModel(tag, ResponseModel.STATUS.ERROR).setErrorType(errorType(error)));
        });
        r.setRetryPolicy(new DefaultRetryPolicy(Constants.TIMEOUT_QUERY, 0, 1f));
        r.setShouldCache(false);
        queue(ctx).add(r);
    }

    public void send(Context ctx, Request<?> request) {
        queue(ctx).add(request);
    }

    public void setUseTCP(boolean useTCP) {
        this.useTCP = useTCP;
        tcp().getConfig().setIS_USE_TCP(useTCP);
    }

    public boolean isUseTCP() {
        return tcp().getConfig().IS_USE_TCP();
    }

    public void updateTCPStatusBar(int skipTCP) {
        tcp().getConfig().updateTCPStatusBar(skipTCP);
    }

    /**
     * Adds the tag as trans when the request has none and, with a transaction, its rtr; null when
     * the same request is already waiting for its reply.
     */
    private String prepare(Context ctx, String request, Trans tag, boolean withoutTransaction) {
        if (!request.contains("trans=")) request += "&trans=" + tag.getId();
        if (withoutTransaction) return request;
        int id = TransactionControl.getInstance().getNewTransactionId(request, ctx, tag);
        return id == -1 ? null : request + "&rtr=" + id;
    }

    private static ResponseModel.ERROR_TYPE errorType(VolleyError error) {
        if (error instanceof TimeoutError) return ResponseModel.ERROR_TYPE.TIME_OUT_ERROR;
        if (error instanceof NoConnectionError) return ResponseModel.ERROR_TYPE.NO_INTERNET;
        return ResponseModel.ERROR_TYPE.DEFAULT;
    }

    private synchronized RequestQueue queue(Context ctx) {
        if (queue == null) queue = Volley.newRequestQueue(ctx.getApplicationContext());
        return queue;
    }

    private synchronized TCPUtils utils(Context ctx) {
        if (tcpUtils == null) tcpUtils = new TCPUtils(Keyger.getInstance(ctx));
        return tcpUtils;
    }

    private synchronized TCPSender tcp() {
        if (tcpSender == null) tcpSender = new TCPSender(App.getInstance().getContext());
        return tcpSender;
    }
}
