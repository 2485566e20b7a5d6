/*
 * Binds area content rows in which the user tunes each item's start and stop pixel with text
 * fields, plus and minus buttons and seek bars. Every control writes straight into the AreaContent
 * at its row position, keeps the start from passing the stop, then calls the holder's
 * updateBoundaries. That method syncs the other controls and asks the ConnectorAPI to light the
 * changed boundary on the item's LC address: start green and stop red, swapped for reversed items.
 */
package com.lorrevo.gotolightsetup.views;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorrevo.gotolightsetup.R;
import com.lorrevo.gotolightsetup.connector.ConnectorAPI;
import com.lorrevo.gotolightsetup.model.AreaContent;

import java.util.List;

public class AreaContentAdapter extends ArrayAdapter<AreaContent> {
    /**
     * Shared by every row to send boundary pixels to the LED controllers.
     */
    private ConnectorAPI m_connectorAPI = null;


    public AreaContentAdapter(Context context, List<AreaContent> data, ConnectorAPI connectorAPI) {
        super(context, 0, data);
        m_connectorAPI = connectorAPI;
    }


    /**
     * Rebinds every control on each call: click and seek listeners are replaced by their set
     * calls, while text watchers have to be removed explicitly because an EditText keeps all of
     * them.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.area_content_row, parent, false);
        }

        AreaContent item = getItem(position);

        AreaViewHolder holder = (AreaViewHolder) convertView.getTag();

        if (holder == null) {
            holder = new AreaViewHolder();
        }
        // Final copy, so the anonymous listeners below can capture the holder.
        final AreaViewHolder viewHolder = holder;

        viewHolder.text = (TextView) convertView.findViewById(R.id.txtLCAddress);
        viewHolder.pos = (TextView) convertView.findViewById(R.id.txtPos);
        viewHolder.btnUp = (Button) convertView.findViewById(R.id.btnUp);
        // The tag carries the row's item, so whatever handles the click can read it from the view.
        viewHolder.btnUp.setTag(item);
        viewHolder.btnDown = (Button) convertView.findViewById(R.id.btnDown);
        viewHolder.btnDown.setTag(item);
        convertView.setTag(viewHolder);

        viewHolder.text.setText(item.LCAddress);
        // For a reversed item at Pos 3 this shows the position string, 3, and then the reversed
        // string after a dash.
        String posTxt = getContext().getString(R.string.position)+ " " +item.Pos + (item.Reverse?" - " + getContext().getString(R.string.reversed):"");
        viewHolder.pos.setText(posTxt);

        viewHolder.skStart = (SeekBar) convertView.findViewById(R.id.seekBarStart);
        // Both bars run from 0 to MAXPIXELSSTOP, the same cap the stop controls enforce.
        viewHolder.skStart.setMax(AreaContent.MAXPIXELSSTOP);
        viewHolder.skStop = (SeekBar) convertView.findViewById(R.id.seekBarStop);
        viewHolder.skStop.setMax(AreaContent.MAXPIXELSSTOP);
        viewHolder.posStart = (EditText) convertView.findViewById(R.id.textPostionStart);
        // A reused row drops the watcher of the controller it showed before.
        viewHolder.posStart.removeTextChangedListener(viewHolder.startWatcher);
        viewHolder.startWatcher = new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // The item is fetched when the text changes, not when the row is bound.
                AreaContent ac = getItem(position);
                //Parse
                try{
                    int newVal = Integer.parseInt(viewHolder.posStart.getText().toString());
                    // Returning on an unchanged value ends the echo when updateBoundaries rewrites
                    // this field with the model value, which fires the watcher again.
                    if(newVal == ac.PixelStart)
                        return;
                    // Stored before the clamp below: typing 900 with a stop of 500 leaves the
                    // start at 500.
                    ac.PixelStart = newVal;
                }
                catch (NumberFormatException nfe){
                    // Empty or non-numeric text, such as a cleared field, resets the start to 0.
                    ac.PixelStart = 0;
                }

                //Manage special values
                if(ac.PixelStart >= ac.PixelStop)
                    ac.PixelStart = ac.PixelStop;

                // updateText is false because rewriting the text here would refire this watcher
                // while the user is typing.
                viewHolder.updateBoundaries(ac, true, true, false, false);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };
        viewHolder.posStart.addTextChangedListener(viewHolder.startWatcher);


        viewHolder.posStop = (EditText) convertView.findViewById(R.id.textPositionStop);
        viewHolder.posStop.removeTextChangedListener(viewHolder.stopWatcher);
        viewHolder.stopWatcher = new TextWatcher() {

            public void afterTextChanged(Editable s) {
                AreaContent ac = getItem(position);
                try{
                    int newVal = Integer.parseInt(viewHolder.posStop.getText().toString());
                    // Same early return as in the start watcher, for rewrites of the stop field.
                    if(newVal == ac.PixelStop)
                        return;
                    ac.PixelStop = newVal;
                }
                catch (NumberFormatException nfe){
                    // Unparsable text collapses the range to a single pixel at the start.
                    ac.PixelStop = ac.PixelStart;
                }

                // Capped first, then raised to the start: typing 9000 with a start of 100 stores
                // 7999.
                if(ac.PixelStop >= AreaContent.MAXPIXELSSTOP)
                    ac.PixelStop = AreaContent.MAXPIXELSSTOP;
                if(ac.PixelStop <= ac.PixelStart)
                    ac.PixelStop = ac.PixelStart;

                // Only the stop boundary is lit, and the typed text is left as it is, as in the
                // start watcher.
                viewHolder.updateBoundaries(ac, true,false, true, false);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };
        viewHolder.posStop.addTextChangedListener(viewHolder.stopWatcher);

        viewHolder.btnStartPlus = (Button) convertView.findViewById(R.id.btnStartPlus);
        viewHolder.btnStartPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AreaContent ac = getItem(position);
                // Moves the start one pixel up, but never past the stop.
                ac.PixelStart += 1;

                //Manage special values
                if(ac.PixelStart >= ac.PixelStop)
                    ac.PixelStart = ac.PixelStop;

                // The four-argument form rewrites both text fields; their watchers see unchanged
                // values and return early.
                viewHolder.updateBoundaries(ac, true,true, false);
            }
        });
        viewHolder.btnStartMinus = (Button) convertView.findViewById(R.id.btnStartMinus);
        viewHolder.btnStartMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AreaContent ac = getItem(position);
                // Lowering the start needs only the floor at 0, because it moves away from the
                // stop.
                ac.PixelStart -= 1;
                //Manage special values
                if(ac.PixelStart<0)
                    ac.PixelStart = 0;

                viewHolder.updateBoundaries(ac,true,true, false);
            }
        });

        viewHolder.btnStopPlus = (Button) convertView.findViewById(R.id.btnStopPlus);
        viewHolder.btnStopPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AreaContent ac = getItem(position);
                // Moves the stop one pixel up, capped at MAXPIXELSSTOP.
                ac.PixelStop += 1;
                //Manage special values
                if(ac.PixelStop >=AreaContent.MAXPIXELSSTOP)
                    ac.PixelStop  = AreaContent.MAXPIXELSSTOP;

                // Only the stop boundary is lit, since only the stop moved.
                viewHolder.updateBoundaries(ac, true,false, true);
            }
        });
        viewHolder.btnStopMinus = (Button) convertView.findViewById(R.id.btnStopMinus);
        viewHolder.btnStopMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AreaContent ac = getItem(position);
                // Floored at the start, so the stop cannot drop below it.
                ac.PixelStop -= 1;

                //Manage special values
                if(ac.PixelStop<=ac.PixelStart)
                    ac.PixelStop= ac.PixelStart;

                viewHolder.updateBoundaries(ac,true,false, true);
            }
        });

        // Set before the new listener is attached; a programmatic change reports fromUser as
        // false, so whichever listener is attached ignores it.
        viewHolder.skStart.setProgress(item.PixelStart);
        viewHolder.skStart.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Skips changes made by setProgress, including those from updateBoundaries, which
                // would otherwise echo back into the model.
                if(!fromUser)
                    return;

                AreaContent ac = getItem(position);

                ac.PixelStart = seekBar.getProgress();
                //Manage special values
                if(ac.PixelStart >= ac.PixelStop)
                    ac.PixelStart = ac.PixelStop;

               // While the user drags, the LED call receives onlyNotMoving as false, and the text
               // fields are rewritten at each step.
               viewHolder.updateBoundaries(ac, false,true, false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                AreaContent ac = getItem(position);
                // On release the progress is read and clamped again, then sent with onlyNotMoving
                // set to true.
                ac.PixelStart = seekBar.getProgress();
                //Manage special values
                if(ac.PixelStart >= ac.PixelStop)
                    ac.PixelStart = ac.PixelStop;

                viewHolder.updateBoundaries(ac, true,true, false);
            }
        });

        viewHolder.skStop.setProgress(item.PixelStop);
        viewHolder.skStop.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(!fromUser)
                    return;
                AreaContent ac = getItem(position);

                // The stop bar may meet the start but not go below it.
                ac.PixelStop = seekBar.getProgress();
                //Manage special values
                if(ac.PixelStop <= ac.PixelStart)
                    ac.PixelStop= ac.PixelStart;

                // Same drag handling as the start bar: onlyNotMoving is false while the user
                // drags.
                viewHolder.updateBoundaries(ac, false,false, true);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                AreaContent ac = getItem(position);
                // On release the stop is read and clamped again, then sent with onlyNotMoving set
                // to true.
                ac.PixelStop = seekBar.getProgress();

                //Manage special values
                if(ac.PixelStop <= ac.PixelStart)
                    ac.PixelStop= ac.PixelStart;

                viewHolder.updateBoundaries(ac, true,false, true);
            }
        });


        // Each bind fills the text fields and bars from the model and lights both boundaries of
        // the item.
        viewHolder.updateBoundaries(item, true, true, true);
        // Re-enabled on every bind, so a reused row starts with both move buttons enabled.
        viewHolder.btnDown.setEnabled(true);
        viewHolder.btnUp.setEnabled(true);

        return convertView;
    }

    /**
     * Caches a row's views and its two text watchers; the watchers are kept so the next bind can
     * remove them.
     */
    private class AreaViewHolder {
        public TextView text;
        public TextView pos;
        public Button btnUp;
        public Button btnDown;
        public SeekBar skStart;
        public SeekBar skStop;
        public EditText posStart;
        public EditText posStop;
        public TextWatcher startWatcher;
        public TextWatcher stopWatcher;
        public Button btnStartPlus;
        public Button btnStartMinus;
        public Button btnStopPlus;
        public Button btnStopMinus;

        /**
         * Shorthand that also rewrites the text fields.
         */
        public void updateBoundaries(final AreaContent ac, boolean onlyNotMoving, boolean showStart, boolean showStop){
            updateBoundaries(ac, onlyNotMoving, showStart, showStop, true);
        }
        /**
         * Syncs the text fields, when updateText is true, and both bars to ac, then lights the
         * requested boundaries on ac.LCAddress.
         */
        public void updateBoundaries(final AreaContent ac,boolean onlyNotMoving,  boolean showStart, boolean showStop, boolean updateText){
            if(updateText) {
                // setText fires the watchers again, and they return early because the new text
                // equals the model value.
                posStart.setText(""+ac.PixelStart);
                posStop.setText(""+ac.PixelStop);
            }
            // The bars are synced on every call; these setProgress calls do not feed back, because
            // the seek listeners ignore changes not made by the user.
            skStop.setProgress(ac.PixelStop);
            skStart.setProgress(ac.PixelStart);

            // Colors swap with direction: a forward item shows its start green and its stop red,
            // and a reversed item shows its start red and its stop green.
            if(ac.Reverse){
                if(showStart)
                    m_connectorAPI.StartTask_ShowOnLedController(ac.LCAddress, Color.RED, ac.PixelStart, 1, false, false, onlyNotMoving);
                if(showStop)
                    m_connectorAPI.StartTask_ShowOnLedController(ac.LCAddress, Color.GREEN, ac.PixelStop, 1, false, false, onlyNotMoving);
            }
            else {
                if(showStart)
                    m_connectorAPI.StartTask_ShowOnLedController(ac.LCAddress, Color.GREEN,ac.PixelStart, 1, false, false, onlyNotMoving);
                if(showStop)
                    m_connectorAPI.StartTask_ShowOnLedController(ac.LCAddress, Color.RED, ac.PixelStop, 1, false, false, onlyNotMoving);
            }

        }
    }
}
