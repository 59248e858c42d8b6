package com.melnelio.ipConfig;

import android.content.Context;

import com.melnelio.db.Settings;
import com.melnelio.interfaces.CheckServerCompleteListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Servers: the list kept in Settings "DSW" ("host:httpPort[:tcpPort]" entries joined by ';', the form
 * of the login reply's "dsw"), then Config.ip_port_servers_gle_1. The check goes round the list
 * from Settings "ipConfigLoop" (the last server found or picked) and takes the first that answers.
 */
public class CheckServerExternally {

    private static final String SERVERS = "DSW";

    public static String IP;
    public static String[] PORT;

    public static void start(Context ctx, CheckServerCompleteListener listener) {
        check(ctx, servers(), Settings.getInt(Settings.IP_CONFIG_LOOP, 0), 0, listener);
    }

    private static void check(Context ctx, List<String[]> servers, int first, int n, CheckServerCompleteListener listener) {
        if (n >= servers.size()) {
            listener.complete(1);
            return;
        }
        int i = Math.abs(first + n) % servers.size();
        String[] server = servers.get(i);
        CheckServer.check(ctx, server[0], server[1], (status, response) -> {
            if (status == CheckServer.STATUS.RESPOND) {
                IP = server[0];
                PORT = Arrays.copyOfRange(server, 1, server.length);
                Settings.setSetting(Settings.IP_CONFIG_LOOP, i);
                listener.complete(0);
            } else check(ctx, servers, first, n + 1, listener);
        });
    }

    public static void saveToSettings(Context ctx, String dsw) {
        String saved = Settings.getString(SERVERS, "");
        if (!(";" + saved + ";").contains(";" + dsw + ";"))
            Settings.setSetting(SERVERS, saved.isEmpty() ? dsw : saved + ";" + dsw);
    }

    public static void removeAll(Context ctx) {
        Settings.setSetting(SERVERS, "");
        Settings.setSetting(Settings.IP_CONFIG_LOOP, 0);
    }

    public static List<String> getURLSDebug(Context ctx) {
        List<String> urls = new ArrayList<>();
        for (String[] server : servers()) urls.add(server[0] + ":" + server[1]);
        return urls;
    }

    public static void selectURL(Context ctx, int which) {
        Settings.setSetting(Settings.IP_CONFIG_LOOP, which);
    }

    private static List<String[]> servers() {
        List<String[]> servers = new ArrayList<>();
        for (String server : Settings.getString(SERVERS, "").split(";"))
            if (server.contains(":")) servers.add(server.trim().split(":"));
        servers.addAll(Arrays.asList(Config.ip_port_servers_gle_1));
        return servers;
    }
}
