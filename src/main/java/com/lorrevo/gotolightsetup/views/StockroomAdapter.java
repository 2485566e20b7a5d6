/*
 * Binds each Stockroom to a stockroom_row row showing its Name and, inside the row's lstBC
 * LinearLayout, one TextView per string in its BC list. The Stockroom itself is stored as the tag
 * of the row's btnMore button, so a click handler attached elsewhere can read which stockroom the
 * button belongs to.
 */
package com.lorrevo.gotolightsetup.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorrevo.gotolightsetup.R;
import com.lorrevo.gotolightsetup.model.Stockroom;

import java.util.List;

public class StockroomAdapter extends ArrayAdapter<Stockroom> {

    public StockroomAdapter(Context context, List<Stockroom> stockrooms) {
        super(context, 0, stockrooms);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.stockroom_row, parent, false);
        }
        Stockroom stockroom = getItem(position);
        // A recycled row returns its earlier holder; a new row gets a fresh one, stored in the tag
        // below.
        StockroomViewHolder viewHolder = (StockroomViewHolder)convertView.getTag();
        if (viewHolder == null) viewHolder = new StockroomViewHolder();
        viewHolder.text = convertView.findViewById(R.id.txtStockroomName);
        viewHolder.btnMore = convertView.findViewById(R.id.btnMore);
        viewHolder.listBC = convertView.findViewById(R.id.lstBC);
        // A recycled row still holds the TextViews added for its previous stockroom, so the
        // container is cleared first; without this, entries would pile up with each reuse. An
        // empty BC list leaves the container empty.
        viewHolder.listBC.removeAllViews();
        for(String s : stockroom.BC){
            TextView textView = new TextView(getContext());
            textView.setText(s);
            textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,  LinearLayout.LayoutParams.MATCH_PARENT));
            viewHolder.listBC.addView(textView);
        }
        // The tag is set on every bind, so a reused button points at the current stockroom and not
        // at the one the row showed before.
        viewHolder.btnMore.setTag(stockroom);
        convertView.setTag(viewHolder);

        viewHolder.text.setText(stockroom.Name);

        return convertView;
    }

    private class StockroomViewHolder {
        public LinearLayout listBC;
        public TextView text;
        public Button btnMore;
    }
}
