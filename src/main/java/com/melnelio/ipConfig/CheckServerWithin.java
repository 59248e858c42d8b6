package com.melnelio.ipConfig;

import android.content.Context;

/**
 * Goes through Config.ip_port_servers_gle_0 and sets MServer.SERVER_IP/SERVER_PORT to the first
 * server that answers.
 */
public abstract class CheckServerWithin {

    private int next = 0;

    public abstract void complete(boolean isSuccess);

    /**
     * fromFirst: start again at the first server, else go on after the last one tried.
     */
    public void start(Context ctx, boolean fromFirst) {
        if (fromFirst) next = 0;
        if (next >= Config.ip_port_servers_gle_0.length) {
            complete(false);
            return;
        }
        String[] server = Config.ip_port_servers_gle_0[next++];
        CheckServer.check(ctx, server[0], server[1], (status, response) -> {
            if (status == CheckServer.STATUS.RESPOND) {
                MServer.SERVER_IP = server[0];
                MServer.SERVER_PORT = Integer.parseInt(server[1]);
                complete(true);
            } else start(ctx, false);
        });
    }
}
