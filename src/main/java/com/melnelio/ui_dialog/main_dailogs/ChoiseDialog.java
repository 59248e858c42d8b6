/*
 * Shows a single-choice list dialog styled by the stored app theme. The static Builder method
 * creates a new instance, and the inner Builder writes its settings straight into that instance's
 * fields. build returns the instance, and show reads those fields to inflate the layout, fill the
 * list and wire the buttons. The adapter holds the selected row, and confirming passes its
 * position to the listener. show returns null if the window could not be displayed.
 */
package com.melnelio.ui_dialog.main_dailogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.melnelio.R;
import com.melnelio.adapters.ChoiseDialogAdapter;
import com.melnelio.db.Settings;
import com.melnelio.ui_activity.BaseActivity;
import com.melnelio.utils.MTextUtils;

import java.util.List;

public class ChoiseDialog
{
	private Context _ctx;
	private String _title, _posBtn, _negBtn;
	private OnItemSelectListener _callback;
    private DialogInterface.OnDismissListener _onDismissListener;

    private ChoiseDialogAdapter _adapter;
    /**
     * Held as a field so the button lambdas dismiss the dialog created by the latest show call.
     */
    private Dialog dialog;
    private String[] _items;
    private int _selectedItem = 0;

	private ChoiseDialog() {}

	public Dialog show()
	{
		// Any stored value other than the dark constant picks the light dialog style.
		int selectedTheme = Settings.getInt("BASE_APP_THEME", BaseActivity.THEME_DARK);

		dialog = new Dialog(_ctx, selectedTheme == BaseActivity.THEME_DARK ? R.style.AppTheme_Dialog_Dark : R.style.AppTheme_Dialog_Light);
		// A colour of 0 is fully transparent, so only the layout's own background is drawn.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		// Window features must be requested before setContentView, so these two calls cannot swap
		// order.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_choise);

		{
			TextView title = (TextView) dialog.findViewById(R.id.title);
			if (!MTextUtils.isEmpty(_title)) title.setText(_title);
			else title.setVisibility(View.GONE);
		}

		{
			Button positiveButton = (Button) dialog.findViewById(R.id.positiveButton);
			positiveButton.setText(!MTextUtils.isEmpty(_posBtn) ? _posBtn : "Выбрать");
			positiveButton.setOnClickListener(v -> {
			    // Passes the adapter's current selection, which row clicks update, rather than the
			    // initial _selectedItem.
			    if (_callback != null) _callback.onSelected(_adapter.getSelectedItem());
				dialog.dismiss();
			});
		}

		{
			Button negativeButton = (Button) dialog.findViewById(R.id.negativeButton);
			negativeButton.setVisibility(View.VISIBLE);
			negativeButton.setText(!MTextUtils.isEmpty(_negBtn) ? _negBtn : "Отмена");
			negativeButton.setOnClickListener(v -> dialog.dismiss());
		}

		RecyclerView recyclerView = (RecyclerView) dialog.findViewById(R.id.list);

		_adapter = new ChoiseDialogAdapter(_ctx, selectedTheme, v -> {
            // getChildAdapterPosition returns -1 for a view not bound to a position, so the guard
            // below ignores such clicks.
            int pos = recyclerView.getChildAdapterPosition(v);
            if (pos >= 0) _adapter.setSelectedItem(pos);
        });

		// With a null or empty array, no layout manager or adapter is attached and the list stays
		// empty.
		if (_items != null && _items.length > 0) {
			recyclerView.setLayoutManager(new LinearLayoutManager(_ctx));
			_adapter.setData(_items, _selectedItem);
			recyclerView.setAdapter(_adapter);
		}

		if (_onDismissListener != null)
			dialog.setOnDismissListener(_onDismissListener);


		Dialog outDialog = null;

		// Any exception from showing is swallowed, so callers must check the result for null.
		try {
			dialog.show();
			outDialog = dialog;
		} catch (Exception ex) {
			// если показать не удалось, возвращается null
		}

		return outDialog;
	}

	public interface OnItemSelectListener {
        void onSelected(int itemPosition);
    }

	public class Builder
	{
		private Builder(Context ctx)
		{
			_ctx = ctx;
		}

		public Builder title(String title)
		{
			_title = title;
			return this;
		}

        public Builder title(int title)
        {
            _title = _ctx.getResources().getString(title);
            return this;
        }

		public Builder positiveBtn(String positiveBtn)
		{
			_posBtn = positiveBtn;
			return this;
		}

		public Builder negativeBtn(String negativeBtn)
		{
			_negBtn = negativeBtn;
			return this;
		}

		public Builder setOnItemSelectedListener(OnItemSelectListener itemSelectListener)
		{
			_callback = itemSelectListener;
			return this;
		}

		public Builder selectedItem(int selectedItem)
		{
			_selectedItem = selectedItem;
			return this;
		}

		public Builder setOnDismissListener(DialogInterface.OnDismissListener onDismissListener)
		{
			_onDismissListener = onDismissListener;
			return this;
		}

		public Builder items(String ... items)
		{
			_items = items;
			return this;
		}

		public Builder items(List<String> items)
		{
			// Copies the list into a new array, while the varargs overload stores the array it is
			// given.
			_items = items.toArray(new String[items.size()]);
			return this;
		}

		public ChoiseDialog build()
		{
			return ChoiseDialog.this;
		}
	}

	public static Builder Builder(Context ctx)
	{
		// Each call makes a new ChoiseDialog and binds the inner Builder to it, so separate
		// builder chains never share settings.
		return new ChoiseDialog().new Builder(ctx);
	}
}
