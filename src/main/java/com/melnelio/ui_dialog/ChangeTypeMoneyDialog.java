/*
 * Shows a themed dialog for choosing a new payment type for an order and sends the chosen code to
 * the hosting activity. The spinner's positions map to payment codes through SELECTED_SP1, the
 * selection listener copies the mapped code into STATUS_SP1, and the positive button reads
 * STATUS_SP1 when pressed. The value -1 means nothing is chosen and blocks sending. A separate
 * view opens an informational message dialog instead of offering a second payment method here.
 */
package com.melnelio.ui_dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.melnelio.R;
import com.melnelio.custom_classes.Toast;
import com.melnelio.db.Settings;
import com.melnelio.ui_activity.BaseActivity;
import com.melnelio.ui_activity.MainActivity;
import com.melnelio.ui_activity.SMSOrdersActivity;
import com.melnelio.ui_dialog.main_dailogs.MessageDialog;
import com.melnelio.utils.MTextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ChangeTypeMoneyDialog {
    /**
     * -1 is the "nothing chosen" value; starting there makes the positive button show a toast
     * until a real entry is picked.
     */
    private Integer STATUS_SP1 = -1;
    /**
     * Maps spinner position to payment code: 0 to -1, 1 to 0 and 2 to 5, filled in show() in the
     * same order as the labels.
     */
    private Map<Integer, Integer> SELECTED_SP1 = new HashMap<>();

    public void show(Context ctx, String ID_ORDER_) {
        int theme = Settings.getInt("BASE_APP_THEME", BaseActivity.THEME_DARK);
        theme = theme == BaseActivity.THEME_DARK ? R.style.AppTheme_Dialog_Dark : R.style.AppTheme_Dialog_Light;
        final Dialog dialog = new Dialog(ctx, theme);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_change_type_money);
        dialog.findViewById(R.id.positiveButton).setOnClickListener(v -> {
            // Selecting position 2, for example, sets STATUS_SP1 to 5, which is sent below as the
            // string "5".
            if (STATUS_SP1 == -1) {
                Toast.show(ctx, "Выберите тип оплаты", Toast.INFO);
                dialog.show();
            } else {
                // The payment code goes out as a string next to the order ID, with an empty last
                // argument.
                if (ctx != null && ctx instanceof MainActivity) {
                    ((MainActivity) ctx).send("44", STATUS_SP1 + "", ID_ORDER_, "");
                } else if (ctx != null && ctx instanceof SMSOrdersActivity) {
                    ((SMSOrdersActivity) ctx).send("44", STATUS_SP1 + "", ID_ORDER_, "");
                }
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.negativeButton).setOnClickListener(v -> dialog.dismiss());
        // Labels and map entries are added in lockstep through index, so the label at position i
        // matches SELECTED_SP1 key i; a new option needs both an add and a put.
        ArrayList<String> dataSp1 = new ArrayList<>();
        int index = 0;
        dataSp1.add("Не выбрано");
        SELECTED_SP1.put(index, -1);
        index++;
        // Labels come from MTextUtils.getTypeMoney for the same codes stored in the map.
        dataSp1.add(MTextUtils.getTypeMoney(0));
        SELECTED_SP1.put(index, 0);
        index++;
        dataSp1.add(MTextUtils.getTypeMoney(5));
        SELECTED_SP1.put(index, 5);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(ctx, android.R.layout.simple_spinner_item, dataSp1);
        adapter.setDropDownViewResource(R.layout.simple_spinner_item);
        Spinner spinner = (Spinner) dialog.findViewById(R.id.spinner1);
        spinner.setAdapter(adapter);
        spinner.setSelection(0);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions without a mapping leave STATUS_SP1 unchanged; choosing position 0
                // resets it to -1.
                if (SELECTED_SP1.containsKey(position)) {
                    STATUS_SP1 = SELECTED_SP1.get(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        dialog.findViewById(R.id.t_m_2).setOnClickListener(v -> MessageDialog.Builder(ctx)
                .title("Внимание")
                .message("Для того, чтобы добавить (изменить) второй способ оплаты свяжитесь с логистом")
                .build()
                .show());
        dialog.show();
    }
}
