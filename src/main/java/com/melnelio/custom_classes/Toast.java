/*
 * Shows a toast with a custom layout whose icon reflects an error, success or info type, always
 * building the view on the main thread. Both show overloads lead to createToast, posted through
 * the Activity's UI thread when the context is an Activity and through a main-looper Handler
 * otherwise. If the custom view cannot be built, the platform's plain text toast is shown instead.
 * showWithSound also requests a sound through SoundUtil.
 */
package com.melnelio.custom_classes;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.IntDef;
import android.support.annotation.RawRes;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnelio.R;
import com.melnelio.services.SoundUtil;

public class Toast {

    public static final int ERROR = 0;
    public static final int OK = 1;
    public static final int INFO = 2;

    /**
     *
     * @param ctx Context
     * @param str text to show
     * @param type ERROR, OK or INFO
     */
    public static void show(final Context ctx, final String str, final int type) {
        // Uses the short duration.
        show(ctx, str, type, Toast.LENG_SHORT);
    }

    /**
     * The values 0 and 1 match the platform's LENGTH_SHORT and LENGTH_LONG, so a duration can be
     * passed straight to android.widget.Toast, including in the fallback below.
     */
    static final int LENG_SHORT = 0;
    public static final int LENG_LONG = 1;
    @IntDef({LENG_SHORT, LENG_LONG})
    @interface Duration {}

    /**
     *
     * @param ctx Context
     * @param str text to show
     * @param type ERROR, OK or INFO
     * @param duration Toast.LENG_SHORT or Toast.LENG_LONG
     */
    public static void show(final Context ctx, final String str, final int type, @Duration final int duration) {
        // Null text or a null context is ignored, and no toast is shown.
        if (str == null || ctx == null)
            return;
        if (ctx instanceof Activity) {
            ((Activity)ctx).runOnUiThread(() -> createToast(ctx, str, type, duration));
        } else {
            // A context that is not an Activity has no runOnUiThread, so a Handler bound to the
            // main looper does the work; the empty message only triggers handleMessage.
            new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    createToast(ctx, str, type, duration);
                }
            }.sendEmptyMessage(0);
        }
    }

    private static void createToast(Context ctx, String str, int type, @Duration int duration) {
        android.widget.Toast toast = new android.widget.Toast(ctx);
        try {
            LayoutInflater inflater = LayoutInflater.from(ctx);
            View toastView = inflater.inflate(R.layout.custom_toast, null, false);
            // A type other than ERROR, OK or INFO matches no case and keeps the icon the layout
            // itself defines.
            switch (type) {
                case Toast.ERROR : {
                    ((ImageView)toastView.findViewById(R.id.toastIc)).setImageResource(R.drawable.ic_toast_er);
                    break;
                }
                case Toast.OK : {
                    ((ImageView)toastView.findViewById(R.id.toastIc)).setImageResource(R.drawable.ic_toast_ok);
                    break;
                }
                case Toast.INFO : {
                    ((ImageView)toastView.findViewById(R.id.toastIc)).setImageResource(R.drawable.ic_toast_info);
                    break;
                }
            }
            ((TextView) toastView.findViewById(R.id.toastText)).setText(str);
            toast.setView(toastView);
        } catch (Exception e) {
            android.widget.Toast.makeText(ctx, str, duration).show();
            return;
        }
        toast.setDuration(duration);
        toast.show();
    }

    public static void showWithSound(final Context ctx, final String str, final int type, final @RawRes int rawSound, SoundUtil.TYPE_VIBRO typeVibro) {
        show(ctx, str, type);
        // The sound is requested right after the toast is queued; 70 is passed to SoundUtil as is.
        SoundUtil.requestPlay(ctx, rawSound, 70, typeVibro);
    }

}
