package com.melnelio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melnelio.R;
import com.melnelio.model.DynamicModel;

import java.util.List;

/**
 * Rows of a server reference page (DynamicInfoActivity): name as title, note below it. setItems
 * does not notify; the caller refreshes the list.
 */
public class DynamicInfoAdapter extends BaseAdapter {
    private Context ctx;
    private List<DynamicModel> items;

    public DynamicInfoAdapter(Context ctx) {
        this.ctx = ctx;
    }

    public void setItems(List<DynamicModel> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public DynamicModel getItem(int position) {
        return items != null && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(ctx).inflate(R.layout.cell_dynamic_info, parent, false);
        }
        DynamicModel model = getItem(position);
        ((TextView) convertView.findViewById(R.id.title)).setText(model.getName());
        ((TextView) convertView.findViewById(R.id.subtitle)).setText(model.getNote());
        return convertView;
    }
}
