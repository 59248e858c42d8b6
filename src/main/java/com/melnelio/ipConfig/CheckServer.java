package com.melnelio.ipConfig;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.StringRequest;
import com.melnelio.constants.Constants;
import com.melnelio.send_query.Sender;

/**
 * A server counts as answering when its check page (Config.getAddress for the city and GLE) gives
 * an HTTP 2xx reply within Constants.TIMEOUT_QUERY.
 */
public class CheckServer {

    public enum STATUS {
        RESPOND, NOT_RESPOND
    }

    public interface Listener {
        void complete(STATUS status, String response);
    }

    public static void sendRequestToCurrentServer(Context ctx, Listener listener) {
        check(ctx, MServer.SERVER_IP, String.valueOf(MServer.SERVER_PORT), listener);
    }

    static void check(Context ctx, String ip, String port, Listener listener) {
        StringRequest request = new StringRequest(
                Config.getAddress(ip, port, MServer.WORK_CITY != null ? MServer.WORK_CITY : "", MServer.GLE),
                response -> listener.complete(STATUS.RESPOND, response),
                error -> listener.complete(STATUS.NOT_RESPOND, null));
        request.setRetryPolicy(new DefaultRetryPolicy(Constants.TIMEOUT_QUERY, 0, 1f));
        request.setShouldCache(false);
        Sender.newInstance().send(ctx, request);
    }
}
