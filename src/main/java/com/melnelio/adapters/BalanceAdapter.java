/*
 * Renders balance history rows in a ListView from the list passed to setItems. Each row is
 * inflated fresh and filled from a BalanceItemModel: the change and the resulting balance, plus
 * order details for rows with a non-zero id. Those details are the address, one or two prices with
 * payment types, the time, the tip and the date. Rows with id 0 are labelled as a top-up or a
 * withdrawal by the sign of the change, and their order fields are hidden. Any exception while
 * filling is swallowed, and the partly filled row is still returned.
 */
package com.melnelio.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melnelio.R;
import com.melnelio.model.BalanceItemModel;
import com.melnelio.utils.MTextUtils;

import java.util.List;

public class BalanceAdapter extends BaseAdapter {

    private List<BalanceItemModel> items;
    private Context con;

    public BalanceAdapter(Context context) {
        this.con = context;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public BalanceItemModel getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are the positions themselves, and hasStableIds reports them as stable.
        return i;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // convertView is never reused: every call inflates a new row, so visibility set for one
        // row never carries over into another.
        LayoutInflater inflater = LayoutInflater.from(con);
        View rowView = inflater.inflate(R.layout.cell_balance, viewGroup, false);

        final TextView balance_date = rowView.findViewById(R.id.balance_date);
        final TextView balance_money = rowView.findViewById(R.id.balance_money);
        final TextView balance_money_full = rowView.findViewById(R.id.balance_money_full);
        final TextView balance_what = rowView.findViewById(R.id.balance_what);
        final TextView balance_c_auto = rowView.findViewById(R.id.balance_c_auto);
        final TextView balance_c_auto_b = rowView.findViewById(R.id.balance_c_auto_b);
        final TextView balance_tm_ord = rowView.findViewById(R.id.balance_tm_ord);
        final TextView balance_tea = rowView.findViewById(R.id.balance_tea);
        final TextView balance_dat_ord = rowView.findViewById(R.id.balance_dat_ord);
        final TextView address = rowView.findViewById(R.id.address);
        final TextView note = rowView.findViewById(R.id.balance_note);

        final View addressL = rowView.findViewById(R.id.addressL);
        try {
            BalanceItemModel itBalance = getItem(i);
            String tm = "";
            String price = "";

            // The note line is shown only when a note exists. The "Примечание: " prefix and the
            // light_primary colour are passed to MTextUtils.setSubTextColor along with the full
            // text.
            if(!MTextUtils.isEmpty(itBalance.getNote())){
                note.setVisibility(View.VISIBLE);
                MTextUtils.setSubTextColor(note,"Примечание: " + itBalance.getNote(),"Примечание: ", inflater.getContext().getResources().getColor(R.color.light_primary));
            }

            if (!MTextUtils.isEmpty(itBalance.getDate()) && !MTextUtils.isEmpty(itBalance.getTime())) {
                tm = itBalance.getDate() + " ";
                // Keeps the first eight characters of the time, so "14:05:33.120" becomes
                // "14:05:33". A time shorter than eight characters throws, the catch at the end
                // swallows it, and the rest of the row stays unfilled.
                tm += itBalance.getTime().substring(0, 8);
                balance_date.setText(tm);
            }

            // Positive changes are green with a "+" sign. Zero and negative changes are red with
            // no added sign, so -50 shows as "-50 руб" because the minus comes from the number.
            if (itBalance.getDiffBalance() > 0) {
                balance_money.setTextColor(Color.argb(255, 48, 255, 48));
                balance_money.setText("+" + itBalance.getDiffBalance() + " руб");
            } else {
                balance_money.setTextColor(Color.argb(255, 255, 48, 48));
                balance_money.setText(itBalance.getDiffBalance() + " руб");
            }

            balance_money_full.setText(" = " + itBalance.getBalance() + " руб");

            // A non-zero id marks a row tied to an order, and the label tells whether it was a
            // recalculation.
            if (itBalance.getId() != 0) {
                if(itBalance.isOrderIsRecalculate()){
                    balance_what.setText("Пересчет заказа");
                }else {
                    balance_what.setText("Заказ");

                }
                if (!MTextUtils.isEmpty(itBalance.getOrderAdr())) {
                    addressL.setVisibility(View.VISIBLE);
                    address.setText(itBalance.getOrderAdr());
                    if (!MTextUtils.isEmpty(itBalance.getOrderAdrHouse())) {
                        address.append(" " + itBalance.getOrderAdrHouse());
                    }
                }

                price = itBalance.getOrderPrice() + " руб";

                // A payment type of -1 means none, so the bracketed type is left off.
                if(itBalance.getOrderPaymentType() != -1){
                    price += " (" + MTextUtils.getTypeMoneyForBalance(itBalance.getOrderPaymentType()) + ")";
                }

                balance_c_auto.setText(price);

                // The second price row stays hidden unless its amount is positive.
                if(itBalance.getOrderPrice2() > 0){
                    price = itBalance.getOrderPrice2() + " руб";

                    if(itBalance.getOrderPaymentType2() != -1){
                        price += " (" + MTextUtils.getTypeMoneyForBalance(itBalance.getOrderPaymentType2()) + ")";
                    }

                    balance_c_auto_b.setText(price);
                }else {
                    balance_c_auto_b.setVisibility(View.GONE);
                }

                if (!MTextUtils.isEmpty(itBalance.getOrderTime())) {
                    tm = itBalance.getOrderTime();

                    // pad the HHMM time to four digits
                    while (tm.length() < 4) {
                        tm = "0" + tm;
                    }

                    // After padding, "930" becomes "0930" and then "09:30". Characters after the
                    // fourth are dropped, so "12345" gives "12:34".
                    tm = tm.substring(0, 2) + ":" + tm.substring(2, 4);
                    balance_tm_ord.setText(tm);
                }

                if (!MTextUtils.isEmpty(itBalance.getOrderTea())) {
                    balance_tea.setText("Чаевые " + itBalance.getOrderTea() + "%");
                }

                if (!MTextUtils.isEmpty(itBalance.getOrderDate())) {
                    balance_dat_ord.setText(itBalance.getOrderDate());
                }

            } else {
                // A zero change with no order gets no label at all.
                if (itBalance.getDiffBalance() > 0) {
                    balance_what.setText("Пополнение");
                } else if (itBalance.getDiffBalance() < 0) {
                    balance_what.setText("Списание");
                } else {
                    balance_what.setVisibility(View.GONE);
                }

                addressL.setVisibility(View.GONE);
                balance_c_auto.setVisibility(View.GONE);
                balance_tm_ord.setVisibility(View.GONE);
                balance_tea.setVisibility(View.GONE);
                balance_dat_ord.setVisibility(View.GONE);
                balance_c_auto_b.setVisibility(View.GONE);
            }

        } catch (Exception ignored) {

        }
        return rowView;
    }

    /**
     * Stores the list reference as given and does not notify the ListView, so the caller must call
     * notifyDataSetChanged. A null list gives zero rows through getCount.
     */
    public void setItems(List<BalanceItemModel> items) {
        this.items = items;
    }
}
