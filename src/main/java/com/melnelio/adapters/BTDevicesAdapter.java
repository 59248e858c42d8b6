/*
 * Backs a ListView of Bluetooth devices, showing each device's name with its address below, or
 * only the address when the name is empty. Callers fill the list with addDevice, which keeps one
 * entry per address, and empty it with clear. Neither method notifies the list, so the caller must
 * call notifyDataSetChanged for the rows to update.
 */
package com.melnelio.adapters;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melnelio.R;
import com.melnelio.utils.MTextUtils;

import java.util.ArrayList;
import java.util.List;

public class BTDevicesAdapter extends BaseAdapter {


    private List<BluetoothDevice> deviceList = new ArrayList<>();
    private Context ctx;

    class Holder {
        TextView title,subtitle;
    }

    public BTDevicesAdapter(Context ctx) {
        this.ctx = ctx;
    }

    @Override
    public int getCount() {
        return deviceList != null ? deviceList.size() : 0;
    }

    @Override
    public BluetoothDevice getItem(int position){
        return deviceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        // Holder pattern: the view lookups are stored in the view's tag, so a recycled row skips
        // findViewById.
        if (convertView == null) {
            holder = new Holder();
            convertView = LayoutInflater.from(ctx).inflate(R.layout.cell_bt_devices, parent, false);
            holder.title=convertView.findViewById(R.id.title);
            holder.subtitle=convertView.findViewById(R.id.subtitle);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        if(!MTextUtils.isEmpty(getItem(position).getName())) {
            holder.title.setText(getItem(position).getName());
            holder.subtitle.setText(getItem(position).getAddress());
            // Visibility is restored here because a recycled row may have had its subtitle hidden
            // for a device without a name.
            holder.subtitle.setVisibility(View.VISIBLE);
        }else {
            holder.title.setText(getItem(position).getAddress());
            holder.subtitle.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * A device whose address is already listed is removed first, so a rediscovered device moves to
     * the end with its newer object.
     */
    public void addDevice(BluetoothDevice device) {
        for (int i = 0; i < deviceList.size(); i++) {
            if (deviceList.get(i).getAddress().equals(device.getAddress())) {
                deviceList.remove(i);
            }
        }

        deviceList.add(device);
    }

    public void clear(){
        deviceList.clear();
    }

}
