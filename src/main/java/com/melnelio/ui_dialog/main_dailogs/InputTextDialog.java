/*
 * Shows a themed dialog with an optional title and message, a text field and up to two buttons,
 * then hands the typed text to a callback. The static Builder method creates a new instance, and
 * its inner Builder fills that instance's fields. show reads those fields once to build the
 * window. Button handlers read _editText only when clicked, so it can be assigned after the
 * listeners are set. show returns null when displaying throws.
 */
package com.melnelio.ui_dialog.main_dailogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melnelio.R;
import com.melnelio.db.Settings;
import com.melnelio.ui_activity.BaseActivity;
import com.melnelio.utils.MTextUtils;

public class InputTextDialog
{
	private Context _ctx;
	private String _title, _message, _posBtn, _negBtn, _editTextHint;
	private OnTextConfirmed _callback;
	private EditText _editText;
	private boolean _onlyNumberInput;
    /**
     * By default the dialog cannot be cancelled with the back key or an outside touch, so a button
     * is the only way to close it.
     */
    private boolean _isCancelable = false;
    /**
     * Affects only the custom positive button, because the default OK button and the negative
     * button always dismiss.
     */
    private boolean _isDismissOnAllBtnClick = true;

	private InputTextDialog() {}

	public Dialog show()
	{
		int selectedTheme = Settings.getInt("BASE_APP_THEME", BaseActivity.THEME_DARK);

		final Dialog dialog = new Dialog(_ctx, selectedTheme == BaseActivity.THEME_DARK ? R.style.AppTheme_Dialog_Dark : R.style.AppTheme_Dialog_Light);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_input_text);

		{
			TextView title = (TextView) dialog.findViewById(R.id.title);
			if (!MTextUtils.isEmpty(_title)) title.setText(_title);
			else title.setVisibility(View.GONE);
		}

		{
			TextView message = (TextView) dialog.findViewById(R.id.message);
			if (!MTextUtils.isEmpty(_message)) message.setText(_message);
			else message.setVisibility(View.GONE);
		}

		{
			Button positiveButton = (Button) dialog.findViewById(R.id.positiveButton);
			// A custom positive label also installs the confirming handler. The callback receives
			// the dialog so it can dismiss it itself when auto-dismiss is off.
			if (!MTextUtils.isEmpty(_posBtn)) {
				positiveButton.setText(_posBtn);
				positiveButton.setOnClickListener(v -> {
					if (_callback != null)
						_callback.onText(dialog, _editText.getText().toString());

					if (_isDismissOnAllBtnClick)
						dialog.dismiss();
				});
			}
		}

		{
			Button negativeButton = (Button) dialog.findViewById(R.id.negativeButton);
			if (!MTextUtils.isEmpty(_negBtn)) {
				negativeButton.setVisibility(View.VISIBLE);
				negativeButton.setText(_negBtn);
				negativeButton.setOnClickListener(v -> dialog.dismiss());
			}
		}

		// When neither label is set, the positive button is labelled OK and always confirms and
		// then dismisses.
		if (MTextUtils.isEmpty(_posBtn) && MTextUtils.isEmpty(_negBtn))
		{
			Button positiveButton = (Button) dialog.findViewById(R.id.positiveButton);
			positiveButton.setText("OK");
			positiveButton.setOnClickListener(v -> {
				if (_callback != null)
					_callback.onText(dialog, _editText.getText().toString());

				dialog.dismiss();
			});
		}

		_editText = (EditText) dialog.findViewById(R.id.editText);

		if (!MTextUtils.isEmpty(_editTextHint))
			_editText.setHint(_editTextHint);

		// TYPE_CLASS_PHONE requests the phone-style keypad, which also offers symbols such as +
		// and #.
		if (_onlyNumberInput)
			_editText.setInputType(InputType.TYPE_CLASS_PHONE);

		dialog.setCancelable(_isCancelable);

        // On any exception while showing, null is returned instead of the dialog.
        try {
            dialog.show();
        } catch (Exception ex)
        {
            return null;
        }

		return dialog;
	}

	public interface OnTextConfirmed { void onText(DialogInterface dialog, String text); }

	public class Builder
	{
		/**
		 * The callback is fixed here at construction, and no Builder method replaces it.
		 */
		private Builder(Context ctx, OnTextConfirmed callback)
		{
			_callback = callback;
			_ctx = ctx;
		}

		public InputTextDialog build()
		{
			return InputTextDialog.this;
		}

		public Builder title(String title)
		{
			_title = title;
			return this;
		}

		public Builder message(String message)
		{
			_message = message;
			return this;
		}

		public Builder hint(String hint)
		{
			_editTextHint = hint;
			return this;
		}

		public Builder onlyInputNumbers(boolean onlyNumbers)
		{
			_onlyNumberInput = onlyNumbers;
			return this;
		}

        public Builder isCancelable(boolean isCancelable)
        {
            _isCancelable = isCancelable;
            return this;
        }

        public Builder isCloseOnAllBtnClick(boolean isClosable)
        {
            _isDismissOnAllBtnClick = isClosable;
            return this;
        }

		public Builder positiveButton(String text)
		{
			_posBtn = text;
			return this;
		}

		public Builder negativeButton(String text)
		{
			_negBtn = text;
			return this;
		}
	}

	public static Builder Builder(Context ctx, OnTextConfirmed callback)
	{
		// Binds the inner Builder to a new instance, so each builder chain configures its own
		// dialog.
		return new InputTextDialog().new Builder(ctx, callback);
	}
}
