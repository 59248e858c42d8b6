/*
 * Backs a single-choice list of sounds in which each row pairs a radio button with the sound's
 * title. A row's button is checked when that row's id equals the selected sound id. The caller
 * sets the selection with setSelectedSound and reads it back with getSelectedSound. Setting it
 * only stores the id, so rows change only when the list redraws them.
 */
package com.melnelio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melnelio.R;
import com.melnelio.services.SoundUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SettingSelectSoundAdapter extends BaseAdapter {

    private List<SoundUtil.SoundModel> data;
    private Context ctx;
    private String selectedSound;

    public String getSelectedSound() {
        return selectedSound;
    }

    public SettingSelectSoundAdapter(Collection<SoundUtil.SoundModel> data, Context ctx) {
        // Copies the given collection into a list so rows can be indexed by position; later
        // additions to or removals from the passed collection do not reach the adapter.
        this.data = new ArrayList<>();
        this.data.addAll(data);
        this.ctx = ctx;
    }

    @Override
    public int getCount() {
        return data != null ? data.size() : 0;
    }

    @Override
    public SoundUtil.SoundModel getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder h = null;

        // Recycled rows keep their ViewHolder in the view tag, so findViewById runs only when a
        // row is first inflated.
        if (convertView == null) {
            h = new ViewHolder();
            convertView = LayoutInflater.from(ctx).inflate(R.layout.cell_app_settings_select_sound, parent, false);

            h.check = (RadioButton) convertView.findViewById(R.id.check);
            h.text = (TextView) convertView.findViewById(R.id.text);

            convertView.setTag(h);
        } else {
            h = (ViewHolder) convertView.getTag();
        }

        // The radio button neither takes focus nor consumes clicks, so a tap on the row goes to
        // the list's own item-click handling and the button only displays the state.
        h.check.setFocusable(false);
        h.check.setClickable(false);
        h.check.setChecked(selectedSound != null && selectedSound.equals(getItem(position).id));

        h.text.setText(getItem(position).title);

        return convertView;
    }

    public void setSelectedSound(String selectedSound) {
        this.selectedSound = selectedSound;
    }

    class ViewHolder {
        public RadioButton check;
        public TextView text;
    }
}
