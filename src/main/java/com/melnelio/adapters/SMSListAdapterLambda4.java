package com.melnelio.adapters;

import android.view.View;

final class SMSListAdapterLambda4 implements View.OnClickListener {
    private final SMSListAdapter adapter;

    SMSListAdapterLambda4(SMSListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        adapter.onCreateViewHolderClick(v);
    }
}
