package com.melnelio.ui_dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Asks for a number from 0 to max with a slider; OK hands the chosen value to the listener.
 */
public class SeekDialog {

    public interface OnValue {
        void onValue(int value);
    }

    public AlertDialog show(Context ctx, String title, int value, int max, OnValue onValue) {
        int pad = (int) (16 * ctx.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);

        TextView valueText = new TextView(ctx);
        valueText.setText(String.valueOf(value));
        layout.addView(valueText);

        SeekBar seekBar = new SeekBar(ctx);
        seekBar.setMax(max);
        seekBar.setProgress(value);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                valueText.setText(String.valueOf(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        layout.addView(seekBar);

        return new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setView(layout)
                .setPositiveButton("OK", (dialog, which) -> onValue.onValue(seekBar.getProgress()))
                .setNegativeButton("Отмена", null)
                .show();
    }
}
