/*
 * Shows a cancelable themed dialog with a message, a progress bar and a percent label, and lets
 * callers update the progress and dismiss it. Call show first: it inflates the views that
 * setProgress writes to and creates the dialog that dismiss closes. A cancel listener can be set
 * before or after show, because the builder's listener reads the field only when the dialog is
 * cancelled.
 */
package com.melnelio.ui_dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnelio.R;
import com.melnelio.db.Settings;
import com.melnelio.ui_activity.BaseActivity;

public class SimpleProgressDialog {

    private Context ctx;
    private String mess;
    private ProgressBar progressBar;
    private Dialog dialog;
    private TextView percent;
    private DialogInterface.OnCancelListener onCancelListener;

    public SimpleProgressDialog(@NonNull Context ctx, String mess) {
        this.ctx = ctx;
        this.mess = mess;
    }

    public Dialog show() {
        final int theme;
        // A stored value of 0 picks the dark style; any other value picks the light one.
        if (Settings.getInt("BASE_APP_THEME", BaseActivity.THEME_DARK) == BaseActivity.THEME_DARK) {
            theme = R.style.AppTheme_Dark_Dialog;
        } else {
            theme =  R.style.AppTheme_Light_Dialog;
        }
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(ctx, theme);
        dlgAlert.setOnCancelListener(dialogInterface -> {
            if (onCancelListener != null) {
                onCancelListener.onCancel(dialogInterface);
            }
        });


        View v = LayoutInflater.from(ctx).inflate(R.layout.dialog_progress, null, false);
        dlgAlert.setView(v);
        dlgAlert.setCancelable(true);
        progressBar = (ProgressBar)v.findViewById(R.id.progress);
        ((TextView)v.findViewById(R.id.mess)).setText(mess);
        percent = (TextView)v.findViewById(R.id.percent);
        // If creating or showing the dialog throws, the exception is swallowed and null is
        // returned, so callers must check the result.
        try {
            dialog = dlgAlert.create();
            dialog.show();
            return dialog;
        } catch (Exception ignored) {}
        return null;
    }

    /**
     * Posts the update to the bar's UI thread, so it can be called from a background thread; e.g.
     * 42 sets the bar to 42 and the label to "42%". It must follow show, otherwise progressBar is
     * still null.
     */
    public void setProgress(int progress) {
        progressBar.post(() -> {
            progressBar.setProgress(progress);
            percent.setText( progress+ "%");
        });
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }

    /**
     * Does nothing if show never created the dialog; any exception thrown while dismissing is
     * swallowed.
     */
    public void dismiss() {
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception ignored) {}
    }
}
