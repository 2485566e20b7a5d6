/*
 * Lists the areas of one stockroom and lets the user add, delete, light up or edit them. The
 * stockroom comes from the launching intent. Every server call runs through ConnectorAPI on a
 * background task. Add and delete both end by starting RetrieveAreas, which rebuilds the list and
 * keeps the scroll position. After an add, RetrieveAreas also opens EditAreaActivity for the new
 * area. An Area reaches EditAreaActivity as Gson JSON in the "Area" extra, which that activity
 * parses back.
 */
package com.lorrevo.gotolightsetup;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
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
import com.lorrevo.gotolightsetup.connector.ConnectorAPI;
import com.lorrevo.gotolightsetup.model.Area;
import com.lorrevo.gotolightsetup.tools.AsyncTaskWithProgressDialog;
import com.lorrevo.gotolightsetup.views.AreaAdapter;

import java.util.ArrayList;
import java.util.Arrays;

public class DefineAreasActivity extends AppCompatActivity {

    /**
     * These ids tell onContextItemSelected which of the two context menu entries was chosen.
     */
    final int CONTEXT_MENU_SHOW = 1;
    final int CONTEXT_MENU_DELETE = 2;
    private ConnectorAPI m_connectorAPI;
    private ListView m_areaListView;
    /**
     * Set in onCreateContextMenu and read when an item is picked, because the menu callback itself
     * carries no Area.
     */
    private Area m_lastAreaWithContextMenu = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so these calls come ahead
        // of setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_define_areas);
        m_connectorAPI = new ConnectorAPI(this);
        // getStringExtra yields null when the launching intent has no "StockroomName" extra.
        m_connectorAPI.setCurrentStockroomName(this.getIntent().getStringExtra("StockroomName"));
        m_areaListView = (ListView) this.findViewById(R.id.areaListView);

        Button btnClose = (Button) this.findViewById(R.id.btnClose);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DefineAreasActivity.this.finish();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume so that changes saved in EditAreaActivity appear on return. No
        // name is given, so no editor is opened.
        new RetrieveAreas(this).execute((String) null);
    }

    /**
     * In a row layout, child 1 carries the row's Area as its tag. The Area is serialized to JSON
     * because an Intent extra cannot hold the object itself.
     */
    public void entityEditClickHandler(View editButton){
        RelativeLayout layout = (RelativeLayout) editButton.getParent();
        Button mainButton = (Button) layout.getChildAt(1);

        Area area = (Area)mainButton.getTag();
        Intent intent = new Intent(this, EditAreaActivity.class);
        intent.putExtra("Area", (new GsonBuilder().create()).toJson(area));
        startActivity(intent);
    }



    /**
     * Here child 2 is the button whose tag holds the Area. It is registered just before opening,
     * so onCreateContextMenu receives that button as v.
     */
    public void areaMoreClickHandler(View entityMoreButton) {
        RelativeLayout parentLayout = (RelativeLayout) entityMoreButton.getParent();
        Button areaButton = (Button) parentLayout.getChildAt(2);

        this.registerForContextMenu(areaButton);
        this.openContextMenu(areaButton);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The clicked button's tag is the Area for this row. It is kept for onContextItemSelected.
        m_lastAreaWithContextMenu = (Area)((Button)v).getTag();
        menu.setHeaderTitle(getString(R.string.area) + " " + m_lastAreaWithContextMenu.Label);
        menu.add(Menu.NONE, CONTEXT_MENU_SHOW, Menu.NONE, getString(R.string.show));
        // Menu.FIRST (1) as the order value places Delete after Show, whose order is Menu.NONE
        // (0).
        menu.add(Menu.NONE, CONTEXT_MENU_DELETE, Menu.FIRST, getString(R.string.delete));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case CONTEXT_MENU_SHOW:
                showArea(m_lastAreaWithContextMenu);
                break;
            case CONTEXT_MENU_DELETE:
                deleteArea(m_lastAreaWithContextMenu);
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Runs ShowArea on a background thread so the UI thread is not blocked. Any exception is
     * discarded, so the user sees no message when lighting fails.
     */
    private void showArea(final Area area) {
        new AsyncTask<Void, Void, Void>() { // Run outside the ui-thread

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    m_connectorAPI.ShowArea(area.AreaID, Color.GREEN, Color.RED, 5);
                } catch (Exception e) {

                }

                return null;
            }
        }.execute();
    }

    private void deleteArea(final Area area) {
        // Turned into a String because RemoveArea takes String parameters.
        final String areaID = "" + area.AreaID;

        AlertDialog.Builder areaDeleteDialog = new AlertDialog.Builder(this);
        areaDeleteDialog.setTitle(getString(R.string.delete));
        areaDeleteDialog.setMessage(getString(R.string.remove_area_confirmation));
        areaDeleteDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The removal only runs after the user confirms with OK.
                new RemoveArea(DefineAreasActivity.this).execute(areaID);
            }
        });

        areaDeleteDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // No action
            }
        });
        areaDeleteDialog.show();
    }

    public void areaAddClickHandler(View view) {
        AlertDialog.Builder areaNameDialog = new AlertDialog.Builder(this);
        areaNameDialog.setTitle(getString(R.string.add_area));
        areaNameDialog.setMessage(getString(R.string.define_area_name));

        final EditText input = new EditText(this);
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        areaNameDialog.setView(input);

        areaNameDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The text is passed exactly as typed, empty input included. SaveArea uses the
                // same string to find the new area after reloading.
                new SaveArea(DefineAreasActivity.this).execute(input.getText().toString());
            }
        });

        areaNameDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // No action
            }
        });
        areaNameDialog.show();
    }

    /**
     * Deletes one area in the background. On success it reloads the list with a null name, so no
     * editor opens. On failure it shows a toast and leaves the list as it was.
     */
    class RemoveArea extends AsyncTaskWithProgressDialog<String, Void, Boolean> {
        private Exception exception;

        public RemoveArea(Context context) {
            super(context, getString(R.string.removing), getString(R.string.wait_while_removing));
        }

        protected Boolean doInBackground(String... areaID) {
            try {
                // Only the first parameter is used.
                return m_connectorAPI.RemoveArea(areaID[0]);
            } catch (Exception e) {
                exception = e;
                return false;
            }
        }

        protected void onCustomPostExecute(Boolean result) {
            if(result == false) {
                Toast.makeText(DefineAreasActivity.this, getString(R.string.failed_to_remove_area), Toast.LENGTH_LONG).show();
            } else {
                new RetrieveAreas(DefineAreasActivity.this).execute((String) null);
            }
        }
    }

    /**
     * Adds an area by name. The name is kept so that the reload after success can find the new
     * area and open it for editing.
     */
    class SaveArea extends AsyncTaskWithProgressDialog<String, Void, Boolean> {
        private Exception exception;
        private String m_areaName;

        public SaveArea(Context context) {
            super(context, getString(R.string.saving), getString(R.string.wait_while_saving));
        }

        protected Boolean doInBackground(String... areaName) {
            try {
                // Stored on the background thread and read later in onCustomPostExecute on the UI
                // thread.
                m_areaName = areaName[0];
                return m_connectorAPI.AddArea(areaName[0]);
            } catch (Exception e) {
                exception = e;
                return false;
            }
        }

        protected void onCustomPostExecute(Boolean result) {
            if(result == false) {
                Toast.makeText(DefineAreasActivity.this, getString(R.string.failed_to_add_area), Toast.LENGTH_LONG).show();
            } else {
                new RetrieveAreas(DefineAreasActivity.this).execute(m_areaName);
            }
        }
    }


    /**
     * Fetches all areas and replaces the list adapter. The scroll state is captured in the
     * constructor, on the UI thread, before the adapter is swapped. That lets the list return to
     * where the user was.
     */
    class RetrieveAreas extends AsyncTaskWithProgressDialog<String, Void, Area[]> {

        private int m_firstVisiblePosition = 0;
        private int m_topPosition = 0;
        private String m_addedAreaName = "";

        public RetrieveAreas(Context context) {
            super(context, getString(R.string.loading), getString(R.string.wait_while_loading));

            // Save ListView scroll state
            m_firstVisiblePosition = m_areaListView.getFirstVisiblePosition();

            View v = m_areaListView.getChildAt(0);
            // This is the pixel offset of the first visible row from the list's top padding. For
            // example, a row top of 30 with padding 10 gives 20. It is 0 when the list has no rows
            // yet, as on the first load.
            m_topPosition = (v == null) ? 0 : (v.getTop() - m_areaListView.getPaddingTop());
        }

        protected Area[] doInBackground(String... addedAreaName) {
            try {
                // A null name is allowed; GetAreaByName then matches nothing.
                m_addedAreaName = addedAreaName[0];
                return m_connectorAPI.GetAreas();
            } catch (Exception e) {
                // Null signals failure to onCustomPostExecute, which shows a toast and closes the
                // activity.
                return null;
            }
        }

        protected void onCustomPostExecute(Area[] areas) {
            if(areas != null) {
                // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList
                // before reaching the adapter.
                AreaAdapter areaAdapter = new AreaAdapter(DefineAreasActivity.this, new ArrayList<Area>(Arrays.asList(areas)));
                m_areaListView.setAdapter(areaAdapter);

                // Restore previous view position
                try {
                    m_areaListView.setSelectionFromTop(m_firstVisiblePosition, m_topPosition);
                } catch(Exception e) {
                    // Old index no longer exists
                }

                // Locate and start editing of recently added area
                Area addedArea = GetAreaByName(areas, m_addedAreaName);
                // Opens the editor only when a label matches. Reloads after a delete or resume
                // pass no name and match nothing.
                if(addedArea != null) {
                    Intent intent = new Intent(DefineAreasActivity.this, EditAreaActivity.class);
                    intent.putExtra("Area", (new GsonBuilder().create()).toJson(addedArea));
                    startActivity(intent);
                }
            }
            else {
                Toast.makeText(DefineAreasActivity.this, getString(R.string.failed_to_retrieve_entities), Toast.LENGTH_LONG).show();
                DefineAreasActivity.this.finish();
            }
        }

        /**
         * Returns the first area whose Label equals the name. equals(null) is false, so a null
         * name gives null.
         */
        private Area GetAreaByName(Area[] areas, String areaName) {
            for(Area area : areas) {
                if(area.Label.equals(areaName)) {
                    return area;
                }
            }
            return null;
        }
    }
}
