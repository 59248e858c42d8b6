/*
 * Lists fuel cards with their company, card number and, when known, balance. Each row carries two
 * buttons, and their clicks are reported to the caller's AdapterFuelCardsItemClickInterface as an
 * adapter position plus TYPE_GET_BALANCE or TYPE_REFILL_BALANCE. setData supplies the cards, and
 * updateCardBalance patches balances in by card id. Neither method notifies the RecyclerView, so
 * the caller must trigger a refresh for changes to appear.
 */
package com.melnelio.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnelio.R;
import com.melnelio.inspectors.interfaces.AdapterFuelCardsItemClickInterface;
import com.melnelio.model.FuelCardsModel;
import com.melnelio.utils.MTextUtils;

import java.util.List;

public class FuelCardsAdapter extends RecyclerView.Adapter<FuelCardsAdapter.Holder> {
    /**
     * These are the action codes passed as the second argument of the click callback.
     */
    public static final int TYPE_GET_BALANCE = 0;
    public static final int TYPE_REFILL_BALANCE = 1;
    private List<FuelCardsModel> data;
    /**
     * Kept so the click handlers can map a row view back to its current adapter position.
     */
    private RecyclerView recyclerView;
    private LayoutInflater inflater;
    private AdapterFuelCardsItemClickInterface onClickListener;

    public FuelCardsAdapter(Context ctx, RecyclerView recyclerView, AdapterFuelCardsItemClickInterface onClickListener) {
        inflater = LayoutInflater.from(ctx);
        this.recyclerView = recyclerView;
        this.onClickListener = onClickListener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.cell_fuel_cards, parent, false);

        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        FuelCardsModel model = getItem(position);
        if (model != null) {
            holder.companyName.setText(model.getCompanyName());
            holder.name.setText("Карта №" + model.getCardName());
            // The balance line appears only when the balance string is non-empty; otherwise it is
            // hidden, so a recycled holder never shows another card's balance.
            if (getItem(position) != null && !MTextUtils.isEmpty(getItem(position).getBalance())) {
                holder.balance.setVisibility(View.VISIBLE);
                holder.balance.setText("Баланс: " + getItem(position).getBalance() + " руб.");
            } else holder.balance.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return data != null ? data.size() : 0;
    }

    public void setData(List<FuelCardsModel> data) {
        // Stores the list without notifying, so notifyDataSetChanged has to be called afterwards
        // for the change to show.
        this.data = data;
    }

    class Holder extends RecyclerView.ViewHolder {

        TextView name;
        TextView companyName;
        TextView refillBalance;
        TextView getBalance;
        TextView balance;

        public Holder(View itemView) {
            super(itemView);

            name = (TextView) itemView.findViewById(R.id.name);
            companyName = (TextView) itemView.findViewById(R.id.companyName);
            refillBalance = (TextView) itemView.findViewById(R.id.refillBalance);
            getBalance = (TextView) itemView.findViewById(R.id.getBalance);
            balance = (TextView) itemView.findViewById(R.id.cardBalance);

            refillBalance.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onClickListener != null) {
                        // The position is looked up at click time rather than captured when the
                        // holder is created, so it stays correct after the holder is rebound to
                        // another item.
                        int position = recyclerView.getChildAdapterPosition(itemView);
                        // A negative position means the view is no longer tied to an adapter item,
                        // for example while it is being removed, and the click is dropped.
                        if (position >= 0) {
                            onClickListener.onClick(position, TYPE_REFILL_BALANCE);
                        }
                    }
                }
            });


            getBalance.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onClickListener != null) {
                        int position = recyclerView.getChildAdapterPosition(itemView);
                        if (position >= 0) {
                            onClickListener.onClick(position, TYPE_GET_BALANCE);
                        }
                    }
                }
            });
        }
    }

    public FuelCardsModel getItem(int position) {
        // Positions at or past the end yield null, and onBindViewHolder then leaves the row as it
        // was.
        return position < data.size() ? data.get(position) : null;
    }

    public void updateCardBalance(String cardId, String balance) {
        // Every card whose id matches is updated, not just the first; with a null id, a null list
        // or an empty list, nothing changes.
        if (data != null && data.size() > 0 && cardId != null) {
            for (FuelCardsModel model : data) {
                if (model.getCardId().equals(cardId)) {
                    model.setBalance(balance);
                }
            }
        }
    }
}
