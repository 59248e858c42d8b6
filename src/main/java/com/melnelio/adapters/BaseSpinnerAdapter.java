/*
 * Spinner adapter over a list of strings. getView draws the closed spinner as a fixed header title
 * plus the value at the given position, and getDropDownView draws each row of the open list. Both
 * reuse convertView and keep their looked-up TextViews in the view's tag, so a layout is inflated
 * only when no view is handed in for reuse. The data comes from either setData overload, and the
 * count is zero until one is called.
 */
package com.melnelio.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melnelio.R;

import java.util.Arrays;
import java.util.List;

public class BaseSpinnerAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<String> data;
    private String headerTitle;

    public BaseSpinnerAdapter(Context ctx, String headerTitle) {
        this.headerTitle = headerTitle;
        inflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() {
        return data != null ? data.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        DropDown dropDown;
        if (convertView == null) {
            dropDown = new DropDown();
            convertView = inflater.inflate(R.layout.cell_spinner_dropdown, parent, false);
            dropDown.text = (TextView) convertView.findViewById(R.id.text);
            convertView.setTag(dropDown);
        } else {
            // A reused view must have been created by this method, since its tag is cast to the
            // drop-down holder.
            dropDown = (DropDown) convertView.getTag();
        }

        dropDown.text.setText(data.get(position));

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Header header;
        if (convertView == null) {
            header = new Header();
            convertView = inflater.inflate(R.layout.cell_spinner_header, parent, false);
            header.title = (TextView) convertView.findViewById(R.id.title);
            header.value = (TextView) convertView.findViewById(R.id.value);
            convertView.setTag(header);
        } else {
            header = (Header) convertView.getTag();
        }
        // The header title is the same text for every position; only the value follows the
        // selection.
        header.title.setText(headerTitle);
        header.value.setText(data.get(position));

        return convertView;
    }

    /*--------------------------------------------------------------------------
    /*
    /* Holder
    /*
    ---------------------------------------------------------------------------*/

    class DropDown {
        TextView text;
    }

    class Header {
        TextView title;
        TextView value;
    }

    /*--------------------------------------------------------------------------
    /*--------------------------------------------------------------------------
    /* Setters
    /*--------------------------------------------------------------------------*/

    public void setData(List<String> data) {
        this.data = data;
    }

    public void setData(String[] data) {
        // Arrays.asList gives a fixed-size list backed by the given array, so later writes to that
        // array show up in the spinner.
        this.data = Arrays.asList(data);
    }
}
