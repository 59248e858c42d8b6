package com.melnelio.ui_dialog;

import android.content.DialogInterface;

final class BookingOrderDialogLambda8 implements DialogInterface.OnClickListener {

    private final BookingOrderDialog dialog;

    private BookingOrderDialogLambda8(BookingOrderDialog dialog) {
        this.dialog = dialog;
    }

    private static DialogInterface.OnClickListener createInstance(BookingOrderDialog dialog) {
        return new BookingOrderDialogLambda8(dialog);
    }

    public static DialogInterface.OnClickListener create(BookingOrderDialog dialog) {
        return new BookingOrderDialogLambda8(dialog);
    }

    @Override
    public void onClick(DialogInterface di, int i) {
        dialog.onProcessingResponseClick(di, i);
    }
}
