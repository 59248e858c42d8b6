package com.melnelio.ui_activity;

import android.content.DialogInterface;

final class GeozonesActivityLambda3 implements DialogInterface.OnClickListener {
    private final GeozonesActivity activity;

    GeozonesActivityLambda3(GeozonesActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity._lambda$onClick$3(dialog, which);
    }
}
