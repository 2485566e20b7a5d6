/*
 * Manages stockrooms: it lists them and lets the user add, rename, delete, or assign a bus
 * controller by its MAC address. Each change runs as a background task with a progress dialog, and
 * on success it starts RetrieveStockroom to reload. That reload also refreshes m_controllers,
 * which supplies the MAC list for the assign dialog. A row's More button opens the context menu.
 * The Stockroom stored in that button's tag is kept in m_lastStockroomWithContextMenu until a menu
 * item is chosen. If loading fails, a toast is shown and the screen closes.
 */
package com.lorrevo.gotolightsetup;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lorrevo.gotolightsetup.connector.ConnectorAPI;
import com.lorrevo.gotolightsetup.model.BusController;
import com.lorrevo.gotolightsetup.model.Stockroom;
import com.lorrevo.gotolightsetup.tools.AsyncTaskWithProgressDialog;
import com.lorrevo.gotolightsetup.views.StockroomAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StockroomActivity extends AppCompatActivity {
    private ConnectorAPI m_connectorAPI;
    private ListView m_stockroomListView;
    /**
     * RetrieveStockroom fills this in the background, and assignBC reads it on the UI thread. It
     * is null until the first load succeeds.
     */
    private BusController[] m_controllers = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before setContentView, so the title bar and fullscreen
        // flags are set up first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stockroom);

        m_connectorAPI = new ConnectorAPI(this);

        // bind areas
        m_stockroomListView = (ListView)findViewById(R.id.stockroomListView);

        // bind back
        Button btnClose = (Button)findViewById(R.id.btnClose);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list reloads every time the screen resumes, which also reloads the controllers.
        new RetrieveStockroom(this).execute("");
    }

    /**
     * Set from the menu button's tag in onCreateContextMenu, and read in onContextItemSelected.
     */
    private Stockroom m_lastStockroomWithContextMenu = null;

    public void stockroomMoreClickHandler(View v)
    {
        // The clicked view's parent is expected to be a RelativeLayout whose child at index 1 is
        // the More button. The cast fails if the layout differs.
        Button btnMore = (Button) ((RelativeLayout)v.getParent()).getChildAt(1);

        registerForContextMenu(btnMore);
        openContextMenu(btnMore);

    }

    final int CONTEXT_MENU_ASSIGN_BC = Menu.FIRST;
    final int CONTEXT_MENU_DELETE = Menu.FIRST + 1;
    final int CONTEXT_MENU_RENAME = Menu.FIRST + 2;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The view's tag is expected to hold the row's Stockroom. It is stored in the field so the
        // item handler acts on that same stockroom.
        Stockroom selectedStockroom = m_lastStockroomWithContextMenu = (Stockroom)v.getTag();

        menu.setHeaderTitle(getString(R.string.stockroom) + " " + selectedStockroom.Name);
        // Assign has order 0, Delete order 1, and Rename order 2, so the menu shows them in that
        // sequence.
        menu.add(Menu.NONE, CONTEXT_MENU_ASSIGN_BC, Menu.NONE, getString(R.string.assignBC));
        menu.add(Menu.NONE, CONTEXT_MENU_DELETE, Menu.FIRST, getString(R.string.delete));
        menu.add(Menu.NONE, CONTEXT_MENU_RENAME, Menu.FIRST + 1, getString(R.string.rename));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case CONTEXT_MENU_ASSIGN_BC:
                assignBC(m_lastStockroomWithContextMenu);
                break;
            case CONTEXT_MENU_DELETE:
                deleteStockroom(m_lastStockroomWithContextMenu);
                break;
            case CONTEXT_MENU_RENAME:
                renameStockroom(m_lastStockroomWithContextMenu);
                break;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Shows the controllers' MAC addresses in the order of m_controllers. Tapping one starts the
     * assign task for this stockroom and closes the dialog. OK and Cancel only close it.
     */
    private void assignBC(final Stockroom stockroom)
    {
        final AlertDialog.Builder builder = new AlertDialog.Builder(StockroomActivity.this);
        builder.setTitle(getString(R.string.assignBC));

        final ListView macList = new ListView(StockroomActivity.this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        macList.setLayoutParams(lp);

        final List<String> macAdresses = new ArrayList<>();
        for(BusController controller : m_controllers)
            macAdresses.add(controller.MacAdress);
        ListAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, macAdresses);
        macList.setAdapter(adapter);
        builder.setView(macList);

        builder.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });

        builder.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });

        // The dialog is created before the row listener is set so the listener can cancel it once
        // a MAC is picked.
        final AlertDialog alertDialog = builder.create();
        macList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter was built from the MAC strings, so the item at this position is the
                // picked address.
                String pickedMac = (String)macList.getItemAtPosition(position);
                new AssignBCToStockroom(StockroomActivity.this).execute(stockroom.Name, pickedMac);
                alertDialog.cancel();
            }
        });
        alertDialog.show();
    }

    /**
     * The task receives the old name as params[0] and the typed text as params[1]. The text is
     * sent as typed, with no check here.
     */
    private void renameStockroom(final Stockroom stockroom)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(StockroomActivity.this);
        builder.setTitle(getString(R.string.rename));
        builder.setMessage(getString(R.string.define_stockroom_name));

        final EditText input = new EditText(StockroomActivity.this);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        input.setLayoutParams(lp);
        builder.setView(input);

        builder.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        new RenameStockroom(StockroomActivity.this).execute(stockroom.Name, input.getText().toString());
                    }
                });

        builder.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });

        builder.show();
    }

    private void deleteStockroom(Stockroom stockroom) {
        // The name is copied into a final local so the anonymous OK listener can use it.
        final String stockroomName = "" + stockroom.Name;

        AlertDialog.Builder builder = new AlertDialog.Builder(StockroomActivity.this);

        builder.setTitle(getString(R.string.delete));
        builder.setMessage(getString(R.string.remove_stockroom_confirmation));

        builder.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Removal starts only after the user confirms with OK.
                        new RemoveStockroom(StockroomActivity.this).execute(stockroomName);
                    }
                });

        builder.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });

        builder.show();
    }

    /**
     * Asks for a name and passes the typed text to SaveStockroom. Cancel does nothing.
     */
    public void stockroomAddClickHandler(View v)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(StockroomActivity.this);
        builder.setTitle(getString(R.string.add));
        builder.setMessage(getString(R.string.define_stockroom_name));

        final EditText input = new EditText(StockroomActivity.this);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        input.setLayoutParams(lp);
        builder.setView(input);

        builder.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface arg0, int arg1) {
                        new SaveStockroom(StockroomActivity.this).execute(input.getText().toString());
                    }
                });

        builder.setNegativeButton(getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });

        builder.show();
    }

    /**
     * params[0] is the stockroom name and params[1] is the controller MAC. An exception is turned
     * into false, so the failure toast appears.
     */
    class AssignBCToStockroom extends AsyncTaskWithProgressDialog<String, Void, Boolean> {
        public AssignBCToStockroom(Context context) {
            super(context, getString(R.string.saving), getString(R.string.wait_while_saving));
        }

        private Exception exception;

        protected Boolean doInBackground(String... params) {
            try {
                return m_connectorAPI.AssignBCToStockroom(params[0], params[1]);
            } catch (Exception e) {
                this.exception = e;

                return false;
            }
        }

        @Override
        protected void onCustomPostExecute(Boolean isOk) {
            // When the change succeeds, the list is reloaded, which replaces the adapter and the
            // controller list.
            if(!isOk)
                Toast.makeText(StockroomActivity.this, getString(R.string.failed_to_save_data), Toast.LENGTH_LONG).show();
            else
                new RetrieveStockroom(StockroomActivity.this).execute("");
        }
    }

    /**
     * params[0] is the current name and params[1] is the new one. An exception counts as failure.
     */
    class RenameStockroom extends AsyncTaskWithProgressDialog<String, Void, Boolean> {
        public RenameStockroom(Context context) {
            super(context, getString(R.string.saving), getString(R.string.wait_while_saving));
        }

        private Exception exception;

        protected Boolean doInBackground(String... params) {
            try {
                return m_connectorAPI.RenameStockroom(params[0], params[1]);
            } catch (Exception e) {
                this.exception = e;

                return false;
            }
        }

        @Override
        protected void onCustomPostExecute(Boolean isOk) {
            if(!isOk)
                Toast.makeText(StockroomActivity.this, getString(R.string.failed_to_save_data), Toast.LENGTH_LONG).show();
            else
                new RetrieveStockroom(StockroomActivity.this).execute("");
        }
    }

    /**
     * params[0] is the name of the stockroom to delete. An exception counts as failure and shows
     * the removal error toast.
     */
    class RemoveStockroom extends AsyncTaskWithProgressDialog<String, Void, Boolean> {
        public RemoveStockroom(Context context) {
            super(context, getString(R.string.removing), getString(R.string.wait_while_removing));
        }

        private Exception exception;

        protected Boolean doInBackground(String... params) {
            try {
                return m_connectorAPI.RemoveStockroom(params[0]);
            } catch (Exception e) {
                this.exception = e;

                return false;
            }
        }

        @Override
        protected void onCustomPostExecute(Boolean isOk) {
            if(!isOk)
                Toast.makeText(StockroomActivity.this, getString(R.string.failed_to_remove_stockroom), Toast.LENGTH_LONG).show();
            else
                new RetrieveStockroom(StockroomActivity.this).execute("");
        }
    }

    /**
     * params[0] is the new stockroom name. An exception counts as failure and shows the add error
     * toast.
     */
    class SaveStockroom extends AsyncTaskWithProgressDialog<String, Void, Boolean> {
        public SaveStockroom(Context context) {
            super(context, getString(R.string.saving), getString(R.string.wait_while_saving));
        }

        private Exception exception;

        protected Boolean doInBackground(String... params) {
            try {
                return m_connectorAPI.AddStockroom(params[0]);
            } catch (Exception e) {
                this.exception = e;

                return false;
            }
        }

        @Override
        protected void onCustomPostExecute(Boolean isOk) {
            if(!isOk)
                Toast.makeText(StockroomActivity.this, getString(R.string.failed_to_add_stockroom), Toast.LENGTH_LONG).show();
            else
                new RetrieveStockroom(StockroomActivity.this).execute("");
        }
    }

    /**
     * Loads the controller status and the stockroom list together, then rebuilds the list while
     * keeping the scroll offset. A failure closes the screen.
     */
    class RetrieveStockroom extends AsyncTaskWithProgressDialog<String, Void, Stockroom[]> {
        private int m_firstVisiblePosition = 0;
        private int m_topPosition = 0;

        /**
         * The scroll position is captured in the constructor, so it reflects the list at the
         * moment the task is created on the UI thread.
         */
        public RetrieveStockroom(Context context) {
            super(context, getString(R.string.loading), getString(R.string.wait_while_loading));
            // remember first visible pos
            m_firstVisiblePosition = m_stockroomListView.getFirstVisiblePosition();
            View v = m_stockroomListView.getChildAt(0);
            // For example, a first child at top 4 with padding 8 gives an offset of -4, which
            // setSelectionFromTop restores.
            m_topPosition = (v == null) ? 0 : (v.getTop() - m_stockroomListView.getPaddingTop());
        }

        protected Stockroom[] doInBackground(String... urls) {
            try {
                // get the stockroom list
                m_controllers = m_connectorAPI.GetSystemStatus();
                return m_connectorAPI.GetStockrooms();
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onCustomPostExecute(Stockroom[] stockroomArr) {
            if(stockroomArr != null) {
                // The array is copied into a new ArrayList before it is handed to the adapter.
                StockroomAdapter stockroomAdapter = new StockroomAdapter(StockroomActivity.this, new ArrayList<>(Arrays.asList(stockroomArr)));

                m_stockroomListView.setAdapter(stockroomAdapter);

                // restore scroll view position
                try {
                    m_stockroomListView.setSelectionFromTop(m_firstVisiblePosition, m_topPosition);
                } catch (Exception ex) {
                }
            } else {
                Toast.makeText(StockroomActivity.this, getString(R.string.failed_to_retrieve_data), Toast.LENGTH_LONG).show();
                // The screen closes on any failed load, including a reload after a successful
                // edit.
                finish();
            }
        }
    }
}
