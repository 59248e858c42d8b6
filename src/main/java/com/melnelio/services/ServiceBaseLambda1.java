package com.melnelio.services;

import com.melnelio.constants.Constants;
import com.melnelio.model.ResponseModel;

import rx.functions.Func1;

final class ServiceBaseLambda1 implements Func1 {
    private static final ServiceBaseLambda1 instance = new ServiceBaseLambda1();

    private ServiceBaseLambda1() {
    }

    public static Func1 lambdaFactory$() {
        return instance;
    }

    @Override
    public Object call(Object obj) {
        return Boolean.valueOf(((ResponseModel) obj).getTag() == Constants.Trans.SERVICE_BASE);
    }
}
