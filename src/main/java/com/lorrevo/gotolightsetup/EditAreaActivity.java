/*
 * Edits one Area, received as JSON in the "Area" extra: its label and its list of LED controller
 * entries. Entries are added from a typed number or an "LC-" barcode, moved with up and down
 * buttons, and reversed or deleted through a context menu. All of this changes only the local
 * m_area.Content, which the adapter shares. Every change ends in updateView, which re-sorts the
 * list and refreshes the rows. Nothing reaches the server until Save sends the whole area through
 * ConnectorAPI.SaveArea.
 */
package com.lorrevo.gotolightsetup;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.GsonBuilder;
import com.lorrevo.gotolightsetup.barcodetools.BarcodeActivity;
import com.lorrevo.gotolightsetup.connector.ConnectorAPI;
import com.lorrevo.gotolightsetup.model.Area;
import com.lorrevo.gotolightsetup.model.AreaContent;
import com.lorrevo.gotolightsetup.tools.AsyncTaskWithProgressDialog;
import com.lorrevo.gotolightsetup.views.AreaContentAdapter;

import java.util.Collections;

public class EditAreaActivity extends BarcodeActivity {

    /**
     * These ids pick the action in onContextItemSelected.
     */
    final int CONTEXT_MENU_DELETE = 3;
    final int CONTEXT_MENU_REVERSE = 4;
    final int CONTEXT_MENU_UNDO_REVERSE = 5;

    private ConnectorAPI m_connectorAPI;
    private ListView m_areaContentListView;
    private Area m_area;
    private EditText m_areaLabel;
    private AreaContentAdapter m_adapter;
    /**
     * Set when the menu is built and used when an item is chosen.
     */
    private AreaContent m_lastAreaContentWithContextMenu = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_edit_areas);

        String areaJson = this.getIntent().getStringExtra("Area");
        m_area = (new GsonBuilder().create()).fromJson(areaJson, Area.class);
        // Sorted with AreaContent's own compareTo, the same ordering updateView applies after each
        // edit.
        Collections.sort(m_area.Content);
        m_connectorAPI = new ConnectorAPI(this);
        m_areaContentListView = (ListView) this.findViewById(R.id.areaContentListView);

        Button btnSave = (Button)this.findViewById(R.id.btnSave);
        Button btnClose = (Button)this.findViewById(R.id.btnClose);
        m_areaLabel = (EditText)this.findViewById(R.id.txtAreaLabel);

        m_areaLabel.setText(m_area.Label);
        m_areaLabel.setSelected(false);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label is read from the field only at save time, so typed changes are lost
                // when Close is pressed.
                m_area.Label = m_areaLabel.getText().toString();
                new SaveArea(EditAreaActivity.this).execute(m_area);
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditAreaActivity.this.finish();
            }
        });

        // The adapter holds the same list object as m_area.Content, so edits show once
        // notifyDataSetChanged is called.
        m_adapter = new AreaContentAdapter(this, m_area.Content, m_connectorAPI);
        m_areaContentListView.setAdapter(m_adapter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Turns off red and green, the colors DefineAreasActivity's ShowArea uses, when this
        // screen leaves the foreground.
        m_connectorAPI.StartTask_HideColor(Color.RED, true);
        m_connectorAPI.StartTask_HideColor(Color.GREEN, true);
    }

    public void areaContentAddClickHandler(View view) {
        // Open dialog which lets the user enter the address of the LED controller to be added
        AlertDialog.Builder addDialog = new AlertDialog.Builder(this);
        addDialog.setTitle(getString(R.string.add_led_controller));
        addDialog.setMessage(getString(R.string.enter_address));

        final EditText input = new EditText(this);
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        addDialog.setView(input);

        addDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                addAreaContent(input.getText().toString());
                updateView();
            }
        });

        addDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // No action
            }
        });

        addDialog.show();
    }

    /**
     * Builds a new entry from a number string and appends it to m_area.Content. The caller must
     * then call updateView. The number is zero-padded to six characters: "42" gives "000042". Text
     * that does not parse as an int leaves "000000". A longer value is cut to its first six
     * characters: 1234567 gives "123456". The new entry spans pixels 0 to MAXPIXELSSTOP with Pos
     * 0.
     */
    private void addAreaContent(String lNumber) {
        String LCAddress = "000000";


        try {
            int lcAddressValue = Integer.parseInt(lNumber);
            LCAddress = String.format("%06d", lcAddressValue);
        }
        catch(NumberFormatException exc) {
            // Invalid argument
        }

        AreaContent ac = new AreaContent();
        ac.LCAddress = LCAddress.substring(0, 6);
        ac.PixelStart = 0;
        ac.PixelStop = AreaContent.MAXPIXELSSTOP;
        ac.Pos = 0;
        ac.AreaID = m_area.AreaID;

        m_area.Content.add(ac);
    }

    @Override
    public void OnBarcode(String barcode) {
        // The barcode must have at least two characters after "LC-": "LC-7" is ignored, while
        // "LC-42" adds "000042".
        if(barcode.startsWith("LC-") && barcode.length() > 4) {
            addAreaContent(barcode.substring(3));
            updateView();
        }
    }

    public void areaContentDownClickHandler(View areaContentDownButton){
        AreaContent areaContent = getAreaContentFromView(areaContentDownButton);
        // Only Pos changes here; the re-sort in updateView places the entry anew.
        areaContent.Pos++;
        updateView();
    }

    /**
     * Must run after every edit to the list so that the order and the rows stay in step.
     */
    private void updateView() {
        Collections.sort(m_area.Content);
        m_adapter.notifyDataSetChanged();
    }

    public void areaContentUpClickHandler(View areaContentUpButton){
        AreaContent areaContent = getAreaContentFromView(areaContentUpButton);
        areaContent.Pos--;
        updateView();
    }

    private AreaContent getAreaContentFromView(View rowChild) {
        RelativeLayout layout = (RelativeLayout) rowChild.getParent();
        // In a row layout, child 3 carries the row's AreaContent as its tag. Any child of the row
        // can therefore be passed in.
        Button mainButton = (Button) layout.getChildAt(3);
        return (AreaContent) mainButton.getTag();
    }

    public void areaContentMoreClickHandler(View areaContentMoreButton){
        // The more button itself is registered, so onCreateContextMenu receives it as v and finds
        // its row.
        this.registerForContextMenu(areaContentMoreButton);
        this.openContextMenu(areaContentMoreButton);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AreaContent areaContent = getAreaContentFromView(v);
        m_lastAreaContentWithContextMenu = areaContent;

        menu.setHeaderTitle(getString(R.string.led_controller) + " " + areaContent.LCAddress);

        // Only one of set-reverse or undo-reverse is offered, depending on the current flag.
        if(!areaContent.Reverse)
            menu.add(Menu.NONE, CONTEXT_MENU_REVERSE, Menu.NONE, getString(R.string.led_controller_set_reverse));
        else
            menu.add(Menu.NONE, CONTEXT_MENU_UNDO_REVERSE, Menu.NONE, getString(R.string.led_controller_undo_reverse));

        // Menu.FIRST as the order value keeps Delete after the reverse entry.
        menu.add(Menu.NONE, CONTEXT_MENU_DELETE, Menu.FIRST, getString(R.string.delete));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case CONTEXT_MENU_REVERSE:
                m_lastAreaContentWithContextMenu.Reverse = true;
                updateView();
                break;

            case CONTEXT_MENU_UNDO_REVERSE:
                m_lastAreaContentWithContextMenu.Reverse = false;
                updateView();
                break;

            case CONTEXT_MENU_DELETE:
                // Removes the entry the menu was opened for, then refreshes the list.
                m_area.Content.remove(m_lastAreaContentWithContextMenu);
                updateView();
                break;
        }
        return super.onContextItemSelected(item);
    }

    class SaveArea extends AsyncTaskWithProgressDialog<Area, Void, Boolean> {
        private Exception exception;

        private SaveArea(Context context) {
            super(context, getString(R.string.saving), getString(R.string.wait_while_saving));
        }

        protected Boolean doInBackground(Area... areas) {
            try {
                return m_connectorAPI.SaveArea(areas[0]);
            } catch (Exception e) {
                exception = e;
                return false;
            }
        }

        /**
         * The activity closes whether or not the save succeeded. After a failure, the toast is the
         * only feedback and the local edits are lost.
         */
        protected void onCustomPostExecute(Boolean result) {
            if(result == false) {
                Toast.makeText(EditAreaActivity.this, getString(R.string.failed_to_save_data), Toast.LENGTH_LONG).show();
            }
            EditAreaActivity.this.finish();
        }
    }
}
