/*
 * Pop-up for new messages, started by ServiceBase when NEW_MESS_DIALOG_ENABLED is on and the
 * message list is not open: plain messages, or order messages with EXTRA_IS_ORDERS. It shows the
 * newest unread one and how many are unread; "open" goes to the message list (SMSListActivity or
 * SMSOrdersActivity). A further message while it is open refreshes it.
 */
package com.melnelio.ui_dialog;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.melnelio.R;
import com.melnelio.db.DBUtils;
import com.melnelio.model.SMSModel;
import com.melnelio.ui_activity.BaseActivity;
import com.melnelio.ui_activity.SMSListActivity;
import com.melnelio.ui_activity.SMSOrdersActivity;
import com.melnelio.utils.MTextUtils;

import java.util.List;

public class NewSMSDialog extends BaseDialog {
    public static final String EXTRA_IS_ORDERS = "EXTRA_IS_ORDERS";
    private boolean isOrders;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_new_sms);
        findViewById(R.id.parent).setBackgroundResource(
                getCurrentTheme() == BaseActivity.THEME_DARK ?
                        R.drawable.background_dialog_booking_order_dark : R.drawable.background_dialog_booking_order_light);

        findViewById(R.id.close).setOnClickListener(v -> finish());
        findViewById(R.id.open).setOnClickListener(v -> {
            startActivity(new Intent(this, isOrders ? SMSOrdersActivity.class : SMSListActivity.class));
            finish();
        });
        showMessage();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        showMessage();
    }

    private void showMessage() {
        isOrders = getIntent().getBooleanExtra(EXTRA_IS_ORDERS, false);
        List<SMSModel> items = DBUtils.getNotReadedSMS(this, isOrders);
        // A removed order (type 6) is announced as a plain message but stored with the orders.
        if (items != null && items.isEmpty()) {
            isOrders = !isOrders;
            items = DBUtils.getNotReadedSMS(this, isOrders);
        }
        if (items == null || items.isEmpty()) {
            finish();
            return;
        }
        SMSModel last = items.get(0);
        String text = last.getSmsData() != null ? last.getSmsData().getText() : null;
        if (MTextUtils.isEmpty(text))
            text = isOrders ? "Получены детали заказа" : last.getMess();

        ((TextView) findViewById(R.id.title)).setText(items.size() > 1 ?
                (isOrders ? "Новых заказов: " : "Новых сообщений: ") + items.size() :
                (isOrders ? "Новый заказ" : "Новое сообщение"));
        ((TextView) findViewById(R.id.date)).setText(last.getDate());
        ((TextView) findViewById(R.id.message)).setText(text);
    }
}
