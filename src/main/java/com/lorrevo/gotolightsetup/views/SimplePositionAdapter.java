/*
 * Binds Position items to simple_position_row rows, each showing the position's Key. A row is
 * inflated only when none is offered for reuse. The holder stored in the row's tag keeps the text
 * view, and the text is replaced on every call so reused rows show the current item.
 */
package com.lorrevo.gotolightsetup.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorrevo.gotolightsetup.R;
import com.lorrevo.gotolightsetup.model.Position;

import java.util.List;

public class SimplePositionAdapter extends ArrayAdapter<Position> {

    public SimplePositionAdapter(Context context, List<Position> positions) {
        // Layout id 0 is unused because getView inflates simple_position_row itself.
        super(context, 0, positions);
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.simple_position_row, parent, false);
        }
        Position position = getItem(i);
        // A newly inflated row has no tag, so a holder is created; a recycled one returns its
        // earlier holder.
        PositionViewHolder viewHolder = (PositionViewHolder)convertView.getTag();
        if (viewHolder == null) viewHolder = new PositionViewHolder();
        viewHolder.text = convertView.findViewById(R.id.txtEntityLabel);
        convertView.setTag(viewHolder);

        viewHolder.text.setText(position.Key);

        return convertView;
    }

    private class PositionViewHolder {
        public TextView text;
    }
}
