/*
 * Posts and removes system notifications through one shared instance. show builds a notification
 * with a title, text, optional vibration and an optional tap intent, posts it under a time-based
 * id and records that id in ids with the Type's value. cancel(Type) later removes every recorded
 * notification of that type and keeps the rest. showBaseNotify and closeBaseNotify manage a
 * separate ongoing notification under a fixed id that ids never tracks. NotificationManager and
 * AudioManager are fetched lazily on first use.
 */
package com.melnelio.notify;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.support.v4.app.NotificationCompat;

import com.melnelio.R;
import com.melnelio.constants.Constants;
import com.melnelio.services.SoundUtil;

import java.util.ArrayList;
import java.util.List;

public class Notify {

    private Context ctx;
    private NotificationManager nManager;
    private AudioManager am;
    private List<ID_MODEL> ids;
    /**
     * Created on the first getInstance call; the Context passed then is kept, and contexts passed
     * in later calls are not used.
     */
    private static Notify instance;

    public enum Type {
        /**
         * Each number is the key stored with a posted notification's id, and cancel matches on
         * this number.
         */
        DEF(-1), ORDER(0), NEW_MESSAGE(1), AUTO_INSPECTION(2), SOS(3), SOS_CANCELED(4), FEEDBACK(5), GO_HOME(6);

        private int val;

        Type(int v) {
            val = v;
        }

        int getVal() {
            return val;
        }
    }

    public static Notify getInstance(Context ctx) {
        if (instance == null)
            instance = new Notify(ctx);
        return instance;
    }

    private Notify(Context ctx) {
        this.ctx = ctx;
        this.ids = new ArrayList<>();
    }

    public void show(String mess, SoundUtil.TYPE_VIBRO vibroPattern, Intent intent, Type type) {
        show(Constants.PROG_NAME, mess, vibroPattern, intent, type);
    }

    public void show(String title, String mess, SoundUtil.TYPE_VIBRO vibroPattern, Intent intent, Type type) {
        if (nManager == null)
            nManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Turns the ";[NEWLINE]" marker in the incoming text into real line breaks.
        mess = mess.replace(";[NEWLINE]", "\n");
        NotificationCompat.Builder build = new NotificationCompat.Builder(ctx)
                .setSmallIcon(R.drawable.ic_notif)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(mess).setBigContentTitle(title))
                .setContentTitle(title)
                .setContentText(mess)
                .setLights(Color.BLUE, 100, 100)
                .setAutoCancel(true);
        if (am == null)
            am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        // Vibration is added only in normal ringer mode, so silent and vibrate-only modes get no
        // pattern from here.
        if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            build.setVibrate(SoundUtil.getVibroPatternByType(vibroPattern));
        }
        if (intent != null)
            build.setContentIntent(PendingIntent.getActivity(ctx, (int) System.currentTimeMillis(), intent, 0));
        int id = (int) System.currentTimeMillis();
        ids.add(new ID_MODEL(type.getVal(), id));
        nManager.notify(id, build.build());
    }


    public void showBaseNotify() {

        if (nManager == null)
            nManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder build = new NotificationCompat.Builder(ctx)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentTitle(Constants.PROG_NAME)
                .setContentText("Запущен")
                .setOngoing(true)
                .setAutoCancel(false);
        build.setContentIntent(PendingIntent.getBroadcast(ctx, 0, new Intent("APP_BASE_NOTIFICATION_CLICK"), Intent.FLAG_ACTIVITY_NEW_TASK));
        // The id is derived from the program name and does not change, so closeBaseNotify can
        // cancel this same notification.
        nManager.notify(Constants.PROG_NAME.hashCode(), build.build());
    }

    public void closeBaseNotify() {
        if (nManager == null)
            nManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.cancel(Constants.PROG_NAME.hashCode());
    }

    public void cancel(Type type) {
        if (ids == null || ids.size() <= 0)
            return;
        if (nManager == null)
            nManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        List<ID_MODEL> newList = new ArrayList<>();
        // Example: with ids holding ORDER, NEW_MESSAGE and ORDER, cancel(ORDER) removes both ORDER
        // notifications and keeps only the NEW_MESSAGE entry.
        for (int i = 0; i < ids.size(); i++) {
            if (ids.get(i).type == type.getVal())
                nManager.cancel(ids.get(i).id);
            else
                newList.add(ids.get(i));
        }
        ids.clear();
        ids.addAll(newList);
    }

    private class ID_MODEL {
        public int type;
        public int id;

        public ID_MODEL(int type, int id) {
            this.type = type;
            this.id = id;
        }
    }
}
