package com.melnelio.ui_dialog;

import com.melnelio.model.ResponseModel;

import rx.functions.Func1;

final class BookingOrderDialogLambda7 implements Func1 {

    private final static BookingOrderDialogLambda7 instance =
            new BookingOrderDialogLambda7();

    private BookingOrderDialogLambda7() {
    }

    public static Func1 create() {
        return instance;
    }

    @Override
    public Object call(Object o) {
        return BookingOrderDialog.mapResponse((ResponseModel) o);
    }
}
