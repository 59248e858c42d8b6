package com.melnelio.adapters;

import android.view.View;

final class SMSListAdapterMessViewHolderLambda2 implements View.OnClickListener {
    private final SMSListAdapter.MessViewHolder holder;
    private final View view;

    SMSListAdapterMessViewHolderLambda2(SMSListAdapter.MessViewHolder holder, View view) {
        this.holder = holder;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        holder.onSecondClick(view, v);
    }
}
