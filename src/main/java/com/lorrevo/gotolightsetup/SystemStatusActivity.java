/*
 * Shows the configured API address and user, and lists the bus controllers reported by the
 * connector. Each resume and each Refresh tap starts a RetrieveSystemStatus task. The task fetches
 * the array off the UI thread behind a progress dialog. It then either binds the result to the
 * list through a BusControllerAdapter, or shows a toast and closes the screen.
 */
package com.lorrevo.gotolightsetup;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrevo.gotolightsetup.connector.ConnectorAPI;
import com.lorrevo.gotolightsetup.model.BusController;
import com.lorrevo.gotolightsetup.settings.Settings;
import com.lorrevo.gotolightsetup.tools.AsyncTaskWithProgressDialog;
import com.lorrevo.gotolightsetup.views.BusControllerAdapter;

import java.util.ArrayList;
import java.util.Arrays;

public class SystemStatusActivity extends AppCompatActivity {

    private ListView m_bcListView;
    private ConnectorAPI m_connectorAPI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Full Screen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The title and fullscreen window features are set before super.onCreate and
        // setContentView, because requestWindowFeature must run before any content is added.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_status);

        m_connectorAPI = new ConnectorAPI(this);

        m_bcListView = (ListView) findViewById(R.id.bcListView);

        Settings settings = new Settings(this);
        TextView txtURL = (TextView) findViewById(R.id.txtURL);
        txtURL.setText(getString(R.string.api_url) + ": " + settings.GetAPIURL());
        TextView txtUser = (TextView) findViewById(R.id.txtUser);
        txtUser.setText(getString(R.string.api_user) + ": " + settings.GetAPIUser());

        ((Button) findViewById(R.id.btnClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });

        ((Button) findViewById(R.id.btnRefresh)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                new RetrieveSystemStatus(SystemStatusActivity.this).execute();
            }
        });
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Loading here rather than in onCreate makes the list reload every time the screen comes
        // back to the foreground, including the first show.
        new RetrieveSystemStatus(this).execute();
    }

    class RetrieveSystemStatus extends AsyncTaskWithProgressDialog<String, Void, BusController[]> {

        private Exception exception;

        private RetrieveSystemStatus(Context context) {

            super(context, getString(R.string.loading), getString(R.string.wait_while_loading));
        }

        @Override
        protected BusController[] doInBackground(String... urls) {

            BusController[] retValue = null;

            // Runs on the background thread; any exception is caught and turned into a null
            // result, so onCustomPostExecute takes its failure branch.
            try {

                retValue = m_connectorAPI.GetSystemStatus();

            } catch (Exception e) {

                exception = e;
                return null;
            }

            return retValue;
        }

        @Override
        protected void onCustomPostExecute(BusController[] values) {

            // Only null counts as failure; an empty array still gets an adapter and the list
            // simply shows no rows.
            if (values != null) {

                // Arrays.asList returns a fixed-size view, so the values are copied into a
                // growable ArrayList before being handed to the adapter.
                BusControllerAdapter adapter = new BusControllerAdapter(SystemStatusActivity.this, new ArrayList<BusController>(Arrays.asList(values)));
                m_bcListView.setAdapter(adapter);

            } else {

                Toast.makeText(SystemStatusActivity.this, getString(R.string.failed_to_retrieve_data), Toast.LENGTH_LONG).show();

                // On failure the toast is shown and the activity finishes, returning to the
                // previous screen instead of showing an empty list.
                SystemStatusActivity.this.finish();
            }
        }
    }
}
