/*
 * Shows colour strings in a spinner, where both the closed spinner and each drop-down entry use a
 * color_row layout. Its first child TextView shows the string and is painted with that colour.
 * getView and getDropDownView bind in the same way. Each string goes through Color.parseColor, so
 * each must be in a form that method accepts, such as "#RRGGBB", or it throws
 * IllegalArgumentException.
 */
package com.lorrevo.gotolightsetup.views;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.lorrevo.gotolightsetup.R;

import java.util.List;

public class ColorSpinnerAdapter extends ArrayAdapter<String> implements SpinnerAdapter {

    /**
     * The same list handed to the base adapter; rows read their string from it by position.
     */
    private final List<String> m_colors;

    public ColorSpinnerAdapter(Context context, List<String> colors) {
        super(context, android.R.layout.simple_spinner_dropdown_item, colors);
        m_colors = colors;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.color_row, null);
        }

        // The casts require the color_row root to be a LinearLayout whose child at index 0 is a
        // TextView.
        LinearLayout linRow = (LinearLayout) convertView;
        TextView txtColor = (TextView) linRow.getChildAt(0);
        txtColor.setBackgroundColor(Color.parseColor(m_colors.get(position)));
        txtColor.setText(m_colors.get(position));

        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        if(convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.color_row, null);
        }

        LinearLayout linRow = (LinearLayout) convertView;
        // The lookup and binding here match getDropDownView, so the closed spinner shows the
        // chosen colour the same way the list does.
        TextView txtColor = (TextView) linRow.getChildAt(0);
        txtColor.setBackgroundColor(Color.parseColor(m_colors.get(position)));
        txtColor.setText(m_colors.get(position));

        return convertView;
    }
}
