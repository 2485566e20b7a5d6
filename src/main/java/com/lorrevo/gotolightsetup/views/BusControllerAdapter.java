/*
 * Fills one list row per BusController from the bus_controller_row layout, showing its MAC
 * address, connection state, version, local IP address and creation time. getView either inflates
 * a new row or rebinds a recycled one, and a holder kept in the row's tag groups the row's
 * TextViews. Every field is rewritten on each call, so a reused row never keeps values from the
 * controller it showed before.
 */
package com.lorrevo.gotolightsetup.views;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorrevo.gotolightsetup.R;
import com.lorrevo.gotolightsetup.model.BusController;

import java.util.List;

public class BusControllerAdapter extends ArrayAdapter<BusController> {

    public BusControllerAdapter(Context context, List<BusController> busControllers) {
        // The layout id 0 is never used for rows, because getView is overridden and inflates
        // bus_controller_row itself.
        super(context, 0, busControllers);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.bus_controller_row, parent, false);
        }
        BusController busController = getItem(position);
        // A recycled row brings back the holder set on an earlier call; a freshly inflated row has
        // no tag, so a new holder is made. The lookups below run either way.
        BusControllerViewHolder viewHolder = (BusControllerViewHolder)convertView.getTag();
        if (viewHolder == null) viewHolder = new BusControllerViewHolder();
        viewHolder.txtMACAddress = convertView.findViewById(R.id.txtMACAddress);
        viewHolder.txtConnected = convertView.findViewById(R.id.txtConnected);
        viewHolder.txtVersion = convertView.findViewById(R.id.txtVersion);
        viewHolder.txtIPAddress = convertView.findViewById(R.id.txtIPAddress);
        viewHolder.txtTime = convertView.findViewById(R.id.txtTime);
        convertView.setTag(viewHolder);

        viewHolder.txtMACAddress.setText(busController.MacAdress);
        // The status text and its colour come from the same Connected flag, with one colour for
        // connected and another for disconnected. Both are set on every bind, so a reused row
        // cannot keep the previous controller's colour.
        viewHolder.txtConnected.setText(busController.Connected ? getContext().getString(R.string.connected) : getContext().getString(R.string.disconnected));
        viewHolder.txtConnected.setTextColor(Color.parseColor(busController.Connected ? "#007F0E" : "#7C0000"));

        viewHolder.txtVersion.setText(busController.Version);

        viewHolder.txtIPAddress.setText(busController.LocalIPAddress);
        // The time is shown in whatever form CreationTime's toString produces.
        viewHolder.txtTime.setText(busController.CreationTime.toString());
        return convertView;
    }

    private class BusControllerViewHolder {
        public TextView txtMACAddress;
        public TextView txtConnected;
        public TextView txtVersion;
        public TextView txtIPAddress;
        public TextView txtTime;
    }
}
