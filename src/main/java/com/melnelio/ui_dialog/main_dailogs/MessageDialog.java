/*
 * Builds and shows a one-off message dialog with an optional title, message and up to two titled
 * buttons. The inner Builder writes straight into the fields of the MessageDialog that created it,
 * and build() returns that same instance, so show() reads whatever was set up to the moment it is
 * called. show() picks a dark or light style from the stored app theme, hides empty text views and
 * attaches click handlers to the buttons. It returns the shown Dialog, or null if creating or
 * showing it throws.
 */
package com.melnelio.ui_dialog.main_dailogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.melnelio.R;
import com.melnelio.db.Settings;
import com.melnelio.log.Log;
import com.melnelio.ui_activity.BaseActivity;
import com.melnelio.utils.MTextUtils;

public class MessageDialog {

    private String _title;
    private String _message;
    private String _negBtn;
    private String _posBtn;
    private String _netralBtn;
    private boolean _isCancelable = false;
    private boolean _isDismissOnAllBtnClick = true;
    private DialogInterface.OnClickListener _netralBtnOnClickListner;
    private DialogInterface.OnClickListener _negBtnOnClickListner;
    private DialogInterface.OnClickListener _posBtnOnClickListner;

    private Context _ctx;
    private boolean _linkClickable = false;

    /**
     * Holds the Dialog made by the latest show(); the button lambdas read this field when clicked,
     * not when attached.
     */
    Dialog dialog;

    private MessageDialog() {
    }

    /**
     * Show dialog.
     */
    public Dialog show() {

        // A missing theme setting counts as dark, so the dark dialog style is the default.
        int _mDialogStyle = Settings.getInt("BASE_APP_THEME", BaseActivity.THEME_DARK) == BaseActivity.THEME_DARK ? R.style.AppTheme_Dialog_Dark : R.style.AppTheme_Dialog_Light;

        dialog = new Dialog(_ctx, _mDialogStyle);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Android requires window features to be requested before content is set, so this must
        // stay ahead of setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_message);

        TextView mTitle = (TextView) dialog.findViewById(R.id.title);
        if (!MTextUtils.isEmpty(_title)) {
            mTitle.setText(_title);
        } else {
            mTitle.setVisibility(View.GONE);
        }

        TextView mMessage = (TextView) dialog.findViewById(R.id.message);
        if (!MTextUtils.isEmpty(_message)) {
            mMessage.setText(_message);
            // Link clickability is applied only when there is a message to show.
            mMessage.setLinksClickable(_linkClickable);
        } else {
            mMessage.setVisibility(View.GONE);
        }

        Button positiveBtn = (Button) dialog.findViewById(R.id.positiveButton);
        if (!MTextUtils.isEmpty(_posBtn)) {
            positiveBtn.setText(_posBtn);
            // The dialog is dismissed before the callback runs, and the callback receives 0 as the
            // button index. With isCloseOnAllBtnClick(false) the dialog stays open and the
            // listener must dismiss it.
            positiveBtn.setOnClickListener(v -> {
                if (_isDismissOnAllBtnClick && dialog != null && dialog.isShowing())
                    dialog.dismiss();
                if (_posBtnOnClickListner != null)
                    _posBtnOnClickListner.onClick(dialog, 0);
            });
        }

        Button negativeBtn = (Button) dialog.findViewById(R.id.negativeButton);
        if (!MTextUtils.isEmpty(_negBtn)) {
            // Made visible only when a title was given; otherwise the button keeps the visibility
            // the layout gives it.
            negativeBtn.setVisibility(View.VISIBLE);
            negativeBtn.setText(_negBtn);
            negativeBtn.setOnClickListener(v -> {
                if (_isDismissOnAllBtnClick && dialog != null && dialog.isShowing())
                    dialog.dismiss();
                if (_negBtnOnClickListner != null)
                    _negBtnOnClickListner.onClick(dialog, 0);
            });
        }

        // When no button title was set, the positive button becomes an OK button that always
        // dismisses, ignoring the close-on-click flag. It still calls a positive listener, so
        // positiveButton(null, l) with no other titles yields an OK button that runs l.
        if (MTextUtils.isEmpty(_posBtn) && MTextUtils.isEmpty(_negBtn) && MTextUtils.isEmpty(_netralBtn)) {
            positiveBtn.setText("OK");
            positiveBtn.setOnClickListener(v -> {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (_posBtnOnClickListner != null) {
                    _posBtnOnClickListner.onClick(dialog, 0);
                }
            });
        }

        // Defaults to false, so back presses do not close the dialog unless isCancelable(true) was
        // set.
        dialog.setCancelable(_isCancelable);

        // Any exception from create() or show() is logged with the title and turned into a null
        // return, which callers must handle.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                dialog.create();
            }
            dialog.show();
            return dialog;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("BaseDialog", "Show message dislog " + (_title != null ? _title : ""));
            return null;
        }
    }

    /**
     * Gets the builder.
     *
     * @param context the context
     * @return the builder
     */
    public static Builder Builder(Context context) {
        // The qualified inner creation gives each call a fresh MessageDialog, so builders never
        // share field state.
        return new MessageDialog().new Builder(context);
    }

    public class Builder {

        private Builder(Context ctx) {
            _ctx = ctx;
        }

        public MessageDialog build() {
            // Returns the enclosing instance rather than a copy; setters called after build()
            // still change what show() displays.
            return MessageDialog.this;
        }

        public Builder title(String title) {
            _title = title;
            return this;
        }

        public Builder message(String message) {
            _message = message;
            return this;
        }

        public Builder isCancelable(boolean cancelable) {
            _isCancelable = cancelable;
            return this;
        }

        /**
         * Affects only buttons with caller-given titles, not the OK fallback.
         */
        public Builder isCloseOnAllBtnClick(boolean closable) {
            _isDismissOnAllBtnClick = closable;
            return this;
        }

        public Builder positiveButton(String positiveButtonTitle) {
            _posBtn = positiveButtonTitle;
            return this;
        }

        public Builder positiveButton(String positiveButtonTitle,
                                      DialogInterface.OnClickListener onClickListener) {
            _posBtn = positiveButtonTitle;
            _posBtnOnClickListner = onClickListener;
            return this;
        }

        public Builder negativeButton(String negativeButtonTitle) {
            _negBtn = negativeButtonTitle;
            return this;
        }

        public Builder negativeButton(String negativeButtonTitle,
                                      DialogInterface.OnClickListener onClickListener) {
            _negBtn = negativeButtonTitle;
            _negBtnOnClickListner = onClickListener;
            return this;
        }

        public Builder linkClickable(boolean isClickable) {
            _linkClickable = isClickable;
            return this;
        }

    }

}
