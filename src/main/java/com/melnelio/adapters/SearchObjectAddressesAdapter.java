/*
 * Feeds a list or drop-down with ObjectModel entries, each shown as one text row holding the
 * entry's name. The caller supplies the list through setData. The attached Filter ignores the
 * typed constraint and returns the whole current list. Its publish step is what tells observers to
 * refresh, so new rows appear once a filter pass runs after setData.
 */
package com.melnelio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.melnelio.R;
import com.melnelio.constants.Constants;
import com.melnelio.log.Log;
import com.melnelio.model.ObjectModel;

import java.util.List;

public class SearchObjectAddressesAdapter extends BaseAdapter implements Filterable {

    private List<ObjectModel> data;
    private Context ctx;

    private Filter filter;

    public SearchObjectAddressesAdapter(Context ctx) {
        this.ctx = ctx;

        // Android runs performFiltering on a worker thread and publishResults on the UI thread.
        // Both steps read the shared data field rather than the constraint.
        filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();

                filterResults.values = data;
                filterResults.count = data.size();

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // An unset or empty list marks the adapter's data as invalid instead of only
                // reporting a change.
                if (data != null && data.size() > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    @Override
    public int getCount() {
        return data != null ? data.size() : 0;
    }

    @Override
    public ObjectModel getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        TextView tv = (TextView) LayoutInflater.from(ctx).inflate(R.layout.cell_street, parent, false);
        tv.setText(data.get(position).name);
        return tv;
    }

    /**
     * Only stores the list and logs its size; it does not notify observers itself.
     */
    public void setData(List<ObjectModel> data) {
        Log.i(Constants.LOG_TAG, "size=" + data.size());
        this.data = data;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }
}
