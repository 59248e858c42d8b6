package com.melnelio.adapters;

import android.view.View;

final class SMSListAdapterMessViewHolderLambda1 implements View.OnClickListener {
    private final SMSListAdapter.MessViewHolder holder;
    private final View view;

    SMSListAdapterMessViewHolderLambda1(SMSListAdapter.MessViewHolder holder, View view) {
        this.holder = holder;
        this.view = view;
    }

    @Override
    public void onClick(View v) {
        holder.onFirstClick(view, v);
    }
}
