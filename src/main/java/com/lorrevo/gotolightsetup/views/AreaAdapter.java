/*
 * Binds a list of areas to rows that show each area's label with edit and more buttons. Each
 * button carries its row's Area as its tag, so a click handler can read the area from the clicked
 * view.
 */
package com.lorrevo.gotolightsetup.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.lorrevo.gotolightsetup.R;
import com.lorrevo.gotolightsetup.model.Area;

import java.util.List;

public class AreaAdapter extends ArrayAdapter<Area> {

    public AreaAdapter(Context context, List<Area> data) {
        // Resource id 0 is unused because getView inflates the row layout itself.
        super(context, 0, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.area_row, parent, false);
        }
        Area item = getItem(position);
        // A holder cached in a reused row is kept, but its views are looked up again and the
        // button tags are reset, so a recycled row shows the new item.
        AreaViewHolder viewHolder = (AreaViewHolder) convertView.getTag();

        if (viewHolder == null) {
            viewHolder = new AreaViewHolder();
        }

        viewHolder.text = (TextView) convertView.findViewById(R.id.txtEntityLabel);
        viewHolder.btnEdit = (Button) convertView.findViewById(R.id.btnEdit);
        viewHolder.btnEdit.setTag(item);
        viewHolder.btnMore = (Button) convertView.findViewById(R.id.btnMore);
        viewHolder.btnMore.setTag(item);
        convertView.setTag(viewHolder);

        viewHolder.text.setText(item.Label);

        return convertView;
    }

    private class AreaViewHolder {
        public TextView text;
        public Button btnEdit;
        public Button btnMore;
    }
}
