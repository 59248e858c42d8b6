package com.melnelio.db;

import android.content.Context;
import android.content.DialogInterface;

final class DBUtilsClickListener implements DialogInterface.OnClickListener {
    private final Context context;

    private DBUtilsClickListener(Context context) {
        this.context = context;
    }

    public static DialogInterface.OnClickListener lambdaFactory$(Context context) {
        return new DBUtilsClickListener(context);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        DBUtils._lambda$er$0(this.context, dialogInterface, which);
    }
}
