/*
 * Shows the payment breakdown for an order and lets the user confirm closing it. It reads the
 * payment types and prices from a colon-separated extra, fills one or two payment rows and shows
 * their sum as the total. On confirm, it sends a close command built from the car and order
 * extras, then leaves the screen.
 */
package com.melnelio.ui_activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.melnelio.R;
import com.melnelio.constants.Constants;
import com.melnelio.send_query.Requests;
import com.melnelio.send_query.Sender;
import com.melnelio.utils.MTextUtils;

public class CloseOrderActivity extends BaseActivity {

    public static final String EXTRA_FULL_PRICE = "FULL_PRICE";
    public static final String EXTRA_C_AUTO = "C_AUTO";
    public static final String EXTRA_ID_ORDER = "ID_ORDER";

    private String cAuto;
    private String orderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_close_order);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.back).setOnClickListener(view -> {
            finish();
        });

        int c_auto;
        TextView payment1 = findViewById(R.id.closeOrderPayment1);
        TextView price1 = findViewById(R.id.closeOrderPrice1);
        TextView payment2 = findViewById(R.id.closeOrderPayment2);
        TextView price2 = findViewById(R.id.closeOrderPrice2);
        TextView totalPrice = findViewById(R.id.closeOrderPriceTotal);


        // The car and order extras are kept in fields because closeOrd runs later, from the button
        // listener. A missing extra is passed on as null.
        cAuto = getIntent().getStringExtra(EXTRA_C_AUTO);
        orderId = getIntent().getStringExtra(EXTRA_ID_ORDER);
        // Format: payment type 1 : price 1 : payment type 2 (-1 if none) : price 2
        String[] exp = getIntent().getStringExtra(EXTRA_FULL_PRICE).split(":");

        // c_auto holds the first price and c_auto_b the optional second one; both start at 0, so a
        // missing price adds nothing to the total. The FULL_PRICE extra must be present, and every
        // field that gets parsed must be an integer, or parseInt throws. Example: "2:350:-1" shows
        // payment type 2 at 350 руб, hides the second row and gives a total of 350. "1:200:3:150"
        // shows both rows and gives a total of 350.
        c_auto = 0;
        int c_auto_b = 0;
        if (exp.length > 0) {
            payment1.setText("Тип оплаты: " + MTextUtils.getTypeMoney(Integer.parseInt(exp[0])));
        }
        if (exp.length > 1) {
            price1.setText(exp[1]+" руб");
            c_auto = Integer.parseInt(exp[1]);
        }
        if (exp.length > 2) {
            if (Integer.parseInt(exp[2])!=-1) {
                payment2.setVisibility(View.VISIBLE);
                price2.setVisibility(View.VISIBLE);
                payment2.setText("Тип оплаты 2: "+MTextUtils.getTypeMoney(Integer.parseInt(exp[2])));
                if (exp.length > 3) {
                    price2.setText(exp[3]+" руб");
                    c_auto_b = Integer.parseInt(exp[3]);
                }
            }else{
                payment2.setVisibility(View.GONE);
                price2.setVisibility(View.GONE);
            }
        }

        // Java evaluates left to right, so the two ints are added before the string is appended:
        // 200+150 gives "350 руб", not "200150 руб".
        totalPrice.setText(c_auto+c_auto_b+" руб");

        findViewById(R.id.closeOrder).setOnClickListener((v)->{
            closeOrd();
        });


    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the Up arrow, closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    private void closeOrd(){
        // finish runs straight after send, so the screen closes without waiting for any reply to
        // command "31". The last argument is an empty string.
        Sender.newInstance().send(this, Requests.command(this, "31",cAuto,orderId,""), Constants.Trans.MAIN_ACTV);
        finish();
    }

}
