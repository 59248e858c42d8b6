/*
 * Shows the shift-opening options as a list of check boxes whose state lives in the
 * OpenShiftOptionModel objects. checkItem toggles an editable option, and getSelOptions serialises
 * every option into a comma-separated string of parameter:flag pairs.
 */
package com.melnelio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.melnelio.R;
import com.melnelio.model.OpenShiftOptionModel;
import com.melnelio.utils.MTextUtils;

import java.util.List;

public class OpenShiftOptionsAdapter extends BaseAdapter {
    private Context ctx;
    private List<OpenShiftOptionModel> data;

    public OpenShiftOptionsAdapter(Context ctx, List<OpenShiftOptionModel> data) {
        this.ctx = ctx;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data != null ? data.size() : 0;
    }

    @Override
    public OpenShiftOptionModel getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OpenShiftOptionModel model = getItem(position);

        LayoutInflater inflater = LayoutInflater.from(ctx);
        CheckBox cb = (CheckBox) inflater.inflate(R.layout.cell_open_shift_option, parent, false);
        cb.setText(model.getName());
        // The check box is made neither focusable nor clickable, so taps reach the list row's item
        // click instead of being consumed by the box.
        cb.setFocusable(false);
        cb.setClickable(false);
        cb.setChecked(model.isChecked());

        return cb;
    }

    public void checkItem(int position){
        // Options that are not editable ignore the toggle and cause no refresh.
        if(data.get(position).isEditable()) {
            data.get(position).setChecked(!data.get(position).isChecked());
            notifyDataSetChanged();
        }
    }

    public String getSelOptions(){
        String added_changes = "";
        for(OpenShiftOptionModel model : data){
            if(!MTextUtils.isEmpty(added_changes)){
                added_changes += ",";
            }
            // Each option contributes parameter:1 when checked and parameter:0 otherwise. For
            // example, A checked and B unchecked gives "A:1,B:0", and an empty list gives an empty
            // string.
            added_changes += (model.getParametr() + ":" + (model.isChecked() ? "1" : "0"));
        }
        return added_changes;
    }
}
