/*
 * Shows a list of balance summaries, one row per period, each with total, refill, write-off and
 * by-order amounts plus the date range. Items arrive through setItems and rows are bound straight
 * from that list. With no list set, getItemCount reports zero rows.
 */
package com.melnelio.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnelio.R;
import com.melnelio.model.BalanceDetailsItemModel;

import java.util.List;

public class BalanceMonthAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context con;
    /**
     * Set only by setItems, which assigns it without notifying the adapter, so a refresh has to be
     * requested separately.
     */
    private List<BalanceDetailsItemModel> items;

    public BalanceMonthAdapter(Context con) {
        this.con = con;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(con).inflate(R.layout.cell_balance_month, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder h = (ViewHolder) holder;
        BalanceDetailsItemModel model = items.get(position);
        // Positive amounts get an explicit plus sign, negative ones keep the minus from number
        // formatting and zero gets no sign: 150 becomes "+150 руб." and -20 becomes "-20 руб.".
        h.total.setText((model.getTotal() > 0 ? "+" : "") + model.getTotal() + " руб.");
        h.refill.setText((model.getRefill() > 0 ? "+" : "") + model.getRefill() + " руб.");
        h.writeOff.setText((model.getWriteOff() > 0 ? "+" : "") + model.getWriteOff() + " руб.");
        h.byOrder.setText((model.getByOrders() > 0 ? "+" : "") + model.getByOrders() + " руб.");
        // Builds the period label by joining the model's start and end dates with fixed words
        // before and between them.
        h.week.setText("с " + model.getDateFrom() + " по " + model.getDateTo());
    }

    /*--------------------------------------------------------------------------
    /*
    /* ViewHolder
    /*
    ---------------------------------------------------------------------------*/
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView total, week, refill, writeOff, byOrder;

        public ViewHolder(View itemView) {
            super(itemView);
            // Each view is looked up once per holder, so binding does not repeat findViewById.
            total = (TextView) itemView.findViewById(R.id.total);
            byOrder = (TextView) itemView.findViewById(R.id.byOrders);
            writeOff = (TextView) itemView.findViewById(R.id.writeOff);
            refill = (TextView) itemView.findViewById(R.id.refill);
            week = (TextView) itemView.findViewById(R.id.week);
        }
    }

    /*--------------------------------------------------------------------------
    /*--------------------------------------------------------------------------
    /* Setters
    /*--------------------------------------------------------------------------*/

    public void setItems(List<BalanceDetailsItemModel> items) {
        this.items = items;
    }
}
