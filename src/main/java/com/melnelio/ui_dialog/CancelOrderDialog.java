/*
 * Shows a themed modal dialog where the user picks or types a reason for cancelling an order, then
 * passes that reason and the order ID to the hosting activity's send method. The spinner only
 * fills the text field, and the text field is what gets submitted, so a hand-typed reason works as
 * well. Sending needs a non-blank trimmed reason; otherwise the dialog stays open with a toast.
 */
package com.melnelio.ui_dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.melnelio.R;
import com.melnelio.custom_classes.Toast;
import com.melnelio.db.Settings;
import com.melnelio.ui_activity.BaseActivity;
import com.melnelio.ui_activity.MainActivity;
import com.melnelio.ui_activity.SMSOrdersActivity;
import com.melnelio.utils.MTextUtils;

public class CancelOrderDialog {
	private Context ctx;
	/**
	 * The constructor replaces this default, and the spinner listener treats element 0 of the
	 * passed array as a prompt that is never copied into the text field.
	 */
	private String[] data = { "Выберите причину" };
	private EditText reasonEdit;
	private String ID_ORDER = "";

	public CancelOrderDialog(Context context, String[] reasons, String ID_ORDER_) {
		this.ctx = context;
		this.data = reasons;
		this.ID_ORDER = ID_ORDER_;
	}

	public void show() {

		int theme = Settings.getInt("BASE_APP_THEME", BaseActivity.THEME_DARK);

		// The theme stored in settings, dark when unset, picks the dark or light dialog style.
		theme = theme == BaseActivity.THEME_DARK ? R.style.AppTheme_Dialog_Dark : R.style.AppTheme_Dialog_Light;

		final Dialog dialog = new Dialog(ctx, theme);
		// Color 0 is fully transparent, so the layout's own background is what shows.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_cancel_the_order);
		dialog.findViewById(R.id.positiveButton).setOnClickListener(v -> {
			// reasonEdit is assigned further down, before the dialog is shown, so it is set by the
			// time a click can arrive.
			String reason = reasonEdit.getText().toString().trim();

			if (MTextUtils.isEmpty(reason)) {
				Toast.show(ctx, "Укажите причину снятия", Toast.INFO);
				dialog.show();
			} else {
				// If the context is neither activity type, nothing is sent, but the dialog is
				// still dismissed.
				if (ctx instanceof MainActivity) {
					((MainActivity) ctx).send("43", "0",
							CancelOrderDialog.this.ID_ORDER, reason);
				} else if (ctx instanceof SMSOrdersActivity) {
					((SMSOrdersActivity) ctx).send("43", "0",
							CancelOrderDialog.this.ID_ORDER, reason);
				}
				dialog.dismiss();
			}
		});
		dialog.findViewById(R.id.negativeButton).setOnClickListener(v -> dialog.dismiss());
		ArrayAdapter<String> adapter = new ArrayAdapter<>(ctx,
				android.R.layout.simple_spinner_item, data);
		adapter.setDropDownViewResource(R.layout.simple_spinner_item);
		Spinner spinner = (Spinner) dialog.findViewById(R.id.spinner1);
		reasonEdit = (EditText) dialog.findViewById(R.id.editText1);
		spinner.setAdapter(adapter);
		spinner.setSelection(0);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Skipping position 0 keeps the prompt entry, including the initial
				// setSelection(0), from overwriting the field.
				if (position != 0) {
					reasonEdit.setText(data[position]);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		dialog.show();
	}
}
