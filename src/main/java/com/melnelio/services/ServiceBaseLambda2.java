package com.melnelio.services;

import com.melnelio.model.HC06Model;

import rx.functions.Func1;

final class ServiceBaseLambda2 implements Func1 {
    private static final ServiceBaseLambda2 instance = new ServiceBaseLambda2();

    private ServiceBaseLambda2() {
    }

    public static Func1 lambdaFactory$() {
        return instance;
    }

    @Override
    public Object call(Object obj) {
        return Boolean.valueOf(((HC06Model) obj).getTag() == HC06Model.MODEL_TAGS.SERVICE_BASE);
    }
}
