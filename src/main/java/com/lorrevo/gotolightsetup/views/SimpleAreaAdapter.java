/*
 * Binds each Area to a simple_area_row row showing its Label and, in parentheses, its
 * NumberOfPixels; 120 pixels is shown as "(120)". A recycled row reuses the holder kept in its
 * tag, and a new row gets a new one. Both texts are set on every call, so no old values stay in a
 * reused row.
 */
package com.lorrevo.gotolightsetup.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorrevo.gotolightsetup.R;
import com.lorrevo.gotolightsetup.model.Area;

import java.util.List;

public class SimpleAreaAdapter extends ArrayAdapter<Area> {

    public SimpleAreaAdapter(Context context, List<Area> areas) {
        // The base class's layout id is unused, because getView inflates simple_area_row itself.
        super(context, 0, areas);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.simple_area_row, parent, false);
        }
        Area area = getItem(position);
        // A row without a tag is newly inflated, so a holder is created and stored at the end of
        // this step.
        AreaViewHolder viewHolder = (AreaViewHolder)convertView.getTag();
        if (viewHolder == null) viewHolder = new AreaViewHolder();
        viewHolder.text = convertView.findViewById(R.id.txtEntityLabel);
        viewHolder.nbrPixels = convertView.findViewById(R.id.txtNbrPixels);
        convertView.setTag(viewHolder);

        viewHolder.text.setText(area.Label);
        // The number goes through string concatenation, so any numeric value prints in its plain
        // decimal form.
        viewHolder.nbrPixels.setText("(" + area.NumberOfPixels + ")");

        return convertView;
    }

    private class AreaViewHolder {
        public TextView text;
        public TextView nbrPixels;
    }
}
