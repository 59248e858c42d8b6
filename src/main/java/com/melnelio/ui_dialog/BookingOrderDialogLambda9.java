package com.melnelio.ui_dialog;

final class BookingOrderDialogLambda9 implements Runnable {

    private final BookingOrderDialog dialog;

    private BookingOrderDialogLambda9(BookingOrderDialog dialog) {
        this.dialog = dialog;
    }

    private static Runnable createInstance(BookingOrderDialog dialog) {
        return new BookingOrderDialogLambda9(dialog);
    }

    public static Runnable create(BookingOrderDialog dialog) {
        return new BookingOrderDialogLambda9(dialog);
    }

    @Override
    public void run() {
        dialog.runAfterNull();
    }
}
