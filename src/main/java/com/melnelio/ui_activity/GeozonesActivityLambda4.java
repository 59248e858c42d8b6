package com.melnelio.ui_activity;

import android.content.DialogInterface;

import com.melnelio.ui_dialog.main_dailogs.InputTextDialog;

final class GeozonesActivityLambda4 implements InputTextDialog.OnTextConfirmed {
    private final GeozonesActivity activity;

    GeozonesActivityLambda4(GeozonesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onText(DialogInterface dialog, String text) {
        activity._lambda$null$2(dialog, text);
    }
}
