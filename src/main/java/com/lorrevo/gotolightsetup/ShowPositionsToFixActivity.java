/*
 * Lists the positions whose LED issue reason is MISPLACED for the stockroom named in the launching
 * intent, and lets the user act on one of them through a context menu. The list is fetched in the
 * background each time the screen resumes. Tapping a row stores that issue in
 * m_lastSelectedPositionToFix, and the context menu reads it both when it is built and when an
 * item is picked. Marking a position fixed or broken runs a background task that reloads the list
 * when it succeeds. Leaving the screen hides the lights of the color that Show uses.
 */
package com.lorrevo.gotolightsetup;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.lorrevo.gotolightsetup.barcodetools.BarcodeActivity;
import com.lorrevo.gotolightsetup.connector.ConnectorAPI;
import com.lorrevo.gotolightsetup.model.AreaContent;
import com.lorrevo.gotolightsetup.model.LedIssue;
import com.lorrevo.gotolightsetup.views.SimpleLedIssuesAdapter;

import java.util.ArrayList;
import java.util.List;

public class ShowPositionsToFixActivity extends BarcodeActivity {

    private ListView m_positionsListView;
    /**
     * The Show action and onPause both parse this color, so the lights that Show turns on are the
     * ones onPause hides.
     */
    private String m_selectedColor = "#00FF00";
    /**
     * This stays null until the first successful fetch. The adapter is given this same list, so a
     * row index maps directly to an entry.
     */
    private List<LedIssue> m_ledIssues = null;
    /**
     * The row click sets this before it opens the menu. onCreateContextMenu and
     * onContextItemSelected both read it later.
     */
    private LedIssue m_lastSelectedPositionToFix = null;
    private ConnectorAPI m_connectorAPI;
    private SimpleLedIssuesAdapter m_adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_show_positions_to_fix);

        m_connectorAPI = new ConnectorAPI(this);
        // The same extra is forwarded to FixPositionActivity when the user picks Edit.
        m_connectorAPI.setCurrentStockroomName(getIntent().getStringExtra("StockroomName"));

        // bind areas
        m_positionsListView = (ListView) findViewById(R.id.areasListView);

        // bind back
        Button btnClose = (Button) findViewById(R.id.btnClose);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // open the context menu for the clicked position
        m_positionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks are ignored before the first load, and for a row index beyond the current
                // list.
                if (m_ledIssues != null && m_ledIssues.size() > position) {
                    m_lastSelectedPositionToFix = m_ledIssues.get(position);
                    // Registering the list view makes openContextMenu build the menu through
                    // onCreateContextMenu for the issue just stored.
                    registerForContextMenu(m_positionsListView);
                    openContextMenu(m_positionsListView);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list reloads every time the screen returns to the foreground, for example after
        // FixPositionActivity closes, so edits made there show up.
        new GetPositionsToFix().execute();
    }

    /**
     * The item IDs start at Menu.FIRST, and onContextItemSelected switches on these values.
     */
    final int CONTEXT_MENU_SHOW = Menu.FIRST;
    final int CONTEXT_MENU_SET_AS_FIXED = Menu.FIRST + 1;
    final int CONTEXT_MENU_SET_AS_BROKEN = Menu.FIRST + 2;
    final int CONTEXT_MENU_MODIFY = Menu.FIRST + 3;
    private AreaContent m_lastAreaContentWithContextMenu = null;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (m_lastSelectedPositionToFix == null)
            return;

        menu.setHeaderTitle(getString(R.string.position_to_be_fixed) + ": " + m_lastSelectedPositionToFix.PositionKey);
        menu.add(Menu.NONE, CONTEXT_MENU_SHOW, Menu.NONE, getString(R.string.show));
        // Show has order Menu.NONE (0), so it sorts first. The other three items share order
        // Menu.FIRST (1) and keep the order in which they are added.
        menu.add(Menu.NONE, CONTEXT_MENU_SET_AS_FIXED, Menu.FIRST, getString(R.string.set_as_fixed));
        menu.add(Menu.NONE, CONTEXT_MENU_SET_AS_BROKEN, Menu.FIRST, getString(R.string.set_as_broken));
        menu.add(Menu.NONE, CONTEXT_MENU_MODIFY, Menu.FIRST, getString(R.string.edit));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case CONTEXT_MENU_SHOW:
                // The color passed here matches the one onPause hides.
                m_connectorAPI.StartTask_Show(this, m_lastSelectedPositionToFix.PositionKey, Color.parseColor(m_selectedColor), true, false, true);
                break;
            case CONTEXT_MENU_SET_AS_FIXED:
                new RemoveLedIssueTask(m_lastSelectedPositionToFix).execute();
                break;
            case CONTEXT_MENU_SET_AS_BROKEN:
                // This changes the selected issue object in place before it is sent. The reload
                // keeps only MISPLACED entries, so the position drops off this list once it is
                // returned with the new reason.
                m_lastSelectedPositionToFix.Reason = LedIssue.BROKEN;
                new UpdateLedIssueTask(m_lastSelectedPositionToFix).execute();
                break;
            case CONTEXT_MENU_MODIFY:
                Intent intent = new Intent(ShowPositionsToFixActivity.this, FixPositionActivity.class);
                intent.putExtra("PositionKey", m_lastSelectedPositionToFix.PositionKey);
                intent.putExtra("StockroomName", getIntent().getStringExtra("StockroomName"));
                startActivity(intent);
                break;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Turns off the lights of the selected color whenever the screen leaves the foreground.
        m_connectorAPI.StartTask_HideColor(Color.parseColor(m_selectedColor), true);
    }

    /**
     * The issue is captured when the task is created, so a later row click does not change which
     * position is removed.
     */
    class RemoveLedIssueTask extends AsyncTask<String, Void, Boolean> {
        public RemoveLedIssueTask(LedIssue ledIssue) {
            _LedIssue = ledIssue;
        }

        private LedIssue _LedIssue;
        private Exception exception;

        protected Boolean doInBackground(String... urls) {
            try {
                return m_connectorAPI.RemovePositionToFix(_LedIssue.PositionKey);
            } catch (Exception e) {
                this.exception = e;

                return null;
            }
        }

        protected void onPostExecute(Boolean isOk) {
            // A null result means the call threw, and false means it reported failure. Both cases
            // show the same failure toast.
            if (isOk != null && isOk) {
                Toast.makeText(ShowPositionsToFixActivity.this, getString(R.string.ok), Toast.LENGTH_LONG).show();
                // The list is reloaded so that the removed position disappears.
                new GetPositionsToFix().execute();
            } else
                Toast.makeText(ShowPositionsToFixActivity.this, getString(R.string.failed_to_retrieve_data), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The issue is captured when the task is created and sent as a whole, including the Reason
     * that the caller has already changed.
     */
    class UpdateLedIssueTask extends AsyncTask<String, Void, Boolean> {
        public UpdateLedIssueTask(LedIssue ledIssue) {
            _LedIssue = ledIssue;
        }

        private LedIssue _LedIssue;
        private Exception exception;

        protected Boolean doInBackground(String... urls) {
            try {
                return m_connectorAPI.SetOrUpdatePositionsToFix(_LedIssue);
            } catch (Exception e) {
                this.exception = e;

                return null;
            }
        }

        protected void onPostExecute(Boolean isOk) {
            if (isOk != null && isOk) {
                Toast.makeText(ShowPositionsToFixActivity.this, getString(R.string.ok), Toast.LENGTH_LONG).show();
                new GetPositionsToFix().execute();
            } else
                Toast.makeText(ShowPositionsToFixActivity.this, getString(R.string.failed_to_retrieve_data), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fetches every LED issue, keeps only the MISPLACED ones, and replaces the adapter while
     * keeping the current scroll position.
     */
    class GetPositionsToFix extends AsyncTask<String, Void, LedIssue[]> {
        private Exception exception;
        private int m_firstVisiblePosition = 0;
        private int m_topPosition = 0;

        /**
         * This runs on the UI thread before the adapter is replaced, so it reads the scroll state
         * of the list that is still shown.
         */
        protected void onPreExecute() {
            // remember the scroll view position
            m_firstVisiblePosition = m_positionsListView.getFirstVisiblePosition();
            View v = m_positionsListView.getChildAt(0);
            // The offset of the first child is measured from the top padding. For example, a child
            // top of 10 with 16 padding gives -6, which means the row is partly scrolled off.
            // setSelectionFromTop later restores that same offset.
            m_topPosition = (v == null) ? 0 : (v.getTop() - m_positionsListView.getPaddingTop());
        }

        protected LedIssue[] doInBackground(String... urls) {
            try {
                return m_connectorAPI.GetPositionsToFix();
            } catch (Exception e) {
                this.exception = e;

                return null;
            }
        }

        protected void onPostExecute(LedIssue[] ledIssues) {
            if (ledIssues != null) {
                // A fresh list replaces the shared field, so row clicks index into the same list
                // the new adapter shows.
                m_ledIssues = new ArrayList<>();

                for (LedIssue ledIssue : ledIssues)
                    if (ledIssue.Reason == LedIssue.MISPLACED) // fix positions
                        m_ledIssues.add(ledIssue);

                m_adapter = new SimpleLedIssuesAdapter(ShowPositionsToFixActivity.this, m_ledIssues);
                m_positionsListView.setAdapter(m_adapter);

                // restore scroll view position
                try {
                    // Any exception thrown while restoring is ignored, and the list then keeps its
                    // default scroll.
                    m_positionsListView.setSelectionFromTop(m_firstVisiblePosition, m_topPosition);
                } catch (Exception ex) {
                }
            } else
                Toast.makeText(ShowPositionsToFixActivity.this, getString(R.string.failed_to_retrieve_data), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A scanned barcode has no effect on this screen.
     */
    @Override
    public void OnBarcode(String barcode) {

    }
}
