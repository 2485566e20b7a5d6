/*
 * Binds LedIssue items to simple_ledissue_row rows for a list. getView inflates a row only when
 * none is offered for reuse and keeps the text view in a holder stored in the row's tag. The text
 * is overwritten on each call, so a reused row never shows the previous issue.
 */
package com.lorrevo.gotolightsetup.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorrevo.gotolightsetup.R;
import com.lorrevo.gotolightsetup.model.LedIssue;

import java.util.List;

/**
 * Each row shows only the LedIssue's PositionKey.
 */
public class SimpleLedIssuesAdapter extends ArrayAdapter<LedIssue> {

    public SimpleLedIssuesAdapter(Context context, List<LedIssue> ledIssues) {
        // Layout id 0 is passed because getView inflates its own row layout and the base class's
        // id is not used for rows.
        super(context, 0, ledIssues);
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.simple_ledissue_row, parent, false);
        }
        LedIssue ledIssue = getItem(i);
        // A reused row returns the holder from an earlier bind; a new row has none, so one is
        // made.
        LedIssueViewHolder viewHolder = (LedIssueViewHolder)convertView.getTag();
        if (viewHolder == null) viewHolder = new LedIssueViewHolder();
        viewHolder.text = convertView.findViewById(R.id.txtEntityLabel);
        convertView.setTag(viewHolder);

        viewHolder.text.setText(ledIssue.PositionKey);

        return convertView;
    }

    private class LedIssueViewHolder {
        public TextView text;
    }
}
