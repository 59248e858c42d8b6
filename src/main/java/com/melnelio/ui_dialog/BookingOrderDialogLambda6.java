package com.melnelio.ui_dialog;

final class BookingOrderDialogLambda6 implements Runnable {

    private final BookingOrderDialog dialog;

    private BookingOrderDialogLambda6(BookingOrderDialog dialog) {
        this.dialog = dialog;
    }

    private static Runnable createInstance(BookingOrderDialog dialog) {
        return new BookingOrderDialogLambda6(dialog);
    }

    public static Runnable create(BookingOrderDialog dialog) {
        return new BookingOrderDialogLambda6(dialog);
    }

    @Override
    public void run() {
        dialog.runOnCreateTask();
    }
}
