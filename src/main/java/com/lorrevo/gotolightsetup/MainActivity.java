/*
 * Main menu screen for a stockroom app. It gates seven child screens behind a fetch of the
 * stockroom list and the user's roles, and checks the server for a newer setup APK to download and
 * install. Each onResume disables every button, then runs GetStockrooms, which always chains
 * GetRoles; only GetRoles re-enables buttons. Its position screens need any role list, and its
 * admin screens need the "admin" role. The chosen stockroom is stored in m_currentStockroom,
 * persisted through Settings, and passed to each child screen as the "StockroomName" extra. A
 * scanned QR code replaces the settings and calls RestartApp.
 */
package com.lorrevo.gotolightsetup;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.lorrevo.gotolightsetup.barcodetools.BarcodeActivity;
import com.lorrevo.gotolightsetup.connector.ConnectorAPI;
import com.lorrevo.gotolightsetup.model.Stockroom;
import com.lorrevo.gotolightsetup.settings.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivity extends BarcodeActivity {

    /**
     * Request code sent with the storage permission request made from onCreate.
     */
    private static final int REQUEST_WRITE_PERMISSION = 786;

    private Button m_buttonDefineAreasActivity = null;
    private Button m_buttonSystemStatusActivity = null;
    private Button m_buttonShowPositionActivity = null;
    private Button m_buttonSetPositionActivity = null;
    private Button m_buttonFixPositionActivity = null;
    private Button m_buttonDefineStockroomsActivity = null;
    private Button m_buttonMaintenanceActivity = null;
    private TextView m_stockroomLabel = null;
    private TextView m_visitWebsiteLabel = null;

    private ConnectorAPI m_connectorAPI = null;
    /**
     * Stockroom whose name every child screen receives; while null, getStockroomName sends an
     * empty string instead.
     */
    private Stockroom m_currentStockroom = null;
    /**
     * Holds the last successful fetch and stays null until one succeeds; a failed refresh keeps
     * the previous array.
     */
    private Stockroom[] m_stockrooms = null;
    private Settings m_settings = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        m_connectorAPI = new ConnectorAPI(this);
        m_settings = new Settings(this);

        m_stockroomLabel = (TextView)findViewById(R.id.stockroomLabel);
        // Hidden with zero height so it takes no space until GetStockrooms finds more than one
        // stockroom.
        m_stockroomLabel.setVisibility(View.INVISIBLE);
        m_stockroomLabel.setHeight(0);

        // The label only becomes visible in the branch that has just stored a fetched array, so
        // m_stockrooms is non-null whenever this click runs selectStockroom.
        m_stockroomLabel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MainActivity.this.selectStockroom();
            }
        });

        m_visitWebsiteLabel = (TextView)findViewById(R.id.txtVisitWebsite);

        // Every navigation button follows this pattern: open a screen and pass the current
        // stockroom name.
        m_buttonDefineAreasActivity = (Button)findViewById(R.id.buttonDefineEntities);
        m_buttonDefineAreasActivity.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, DefineAreasActivity.class);
                intent.putExtra("StockroomName", MainActivity.this.getStockroomName());
                startActivity(intent);
            }
        });
        m_buttonDefineAreasActivity.setEnabled(false);

        m_buttonSystemStatusActivity = (Button)findViewById(R.id.buttonSystemStatus);
        m_buttonSystemStatusActivity.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SystemStatusActivity.class);
                intent.putExtra("StockroomName", MainActivity.this.getStockroomName());
                startActivity(intent);
            }
        });
        m_buttonSystemStatusActivity.setEnabled(false);

        // This button and the next two are not disabled here, but onResume runs after onCreate and
        // disables all seven until roles arrive.
        m_buttonSetPositionActivity = (Button)findViewById(R.id.buttonSetPosition);
        m_buttonSetPositionActivity.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, SetPositionActivity.class);
                intent.putExtra("StockroomName", MainActivity.this.getStockroomName());
                startActivity(intent);
            }
        });


        m_buttonFixPositionActivity = (Button)findViewById(R.id.buttonFixPosition);
        m_buttonFixPositionActivity.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, ShowPositionsToFixActivity.class);
                intent.putExtra("StockroomName", MainActivity.this.getStockroomName());
                startActivity(intent);
            }
        });

        m_buttonShowPositionActivity = (Button)findViewById(R.id.buttonShowPosition);
        m_buttonShowPositionActivity.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, ShowPositionActivity.class);
                intent.putExtra("StockroomName", MainActivity.this.getStockroomName());
                startActivity(intent);
            }
        });

        m_buttonDefineStockroomsActivity = (Button)findViewById(R.id.buttonDefineStockrooms);
        m_buttonDefineStockroomsActivity.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, StockroomActivity.class);
                intent.putExtra("StockroomName", MainActivity.this.getStockroomName());
                startActivity(intent);
            }
        });
        m_buttonDefineStockroomsActivity.setEnabled(false);

        m_buttonMaintenanceActivity = (Button)findViewById(R.id.buttonMaintenance);
        m_buttonMaintenanceActivity.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, MaintenanceActivity.class);
                intent.putExtra("StockroomName", MainActivity.this.getStockroomName());
                startActivity(intent);
            }
        });
        m_buttonMaintenanceActivity.setEnabled(false);
        // Asked on every creation on API 23 and above; the grant is read later through
        // canReadWriteExternal when an update download starts.
        requestPermission();
    }

    private void requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_PERMISSION);
        }
    }

    private boolean canReadWriteExternal() {
        // Below API 23 the permission is granted at install time, so the default of true stands.
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) granted = false;
        }
        return granted;
    }

    private String getStockroomName() {
        // Empty before the first fetch, or when the saved name matches no stockroom and fewer than
        // two exist.
        return m_currentStockroom != null ? m_currentStockroom.Name : "";
    }

    /**
     * Shows the names from m_stockrooms in array order; tapping a row selects, saves and labels
     * that stockroom, then closes the dialog.
     */
    private void selectStockroom() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getString(R.string.stockrooms));
        final ListView stockroomList = new ListView(this);
        stockroomList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        List<String> listOfStockroomNames = new ArrayList();
        for (Stockroom s : m_stockrooms){
            listOfStockroomNames.add(s.Name);
        }

        ArrayAdapter adapter = new ArrayAdapter<String>(this,  android.R.layout.simple_list_item_1, android.R.id.text1, listOfStockroomNames);
        stockroomList.setAdapter(adapter);

        builder.setView(stockroomList);

        String okString = getString(R.string.ok);
        String cancelString = getString(R.string.cancel);
        // Both buttons only dismiss the dialog, because the choice is made by tapping a row.
        builder.setPositiveButton(okString, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.setNegativeButton(cancelString, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        final AlertDialog alertDialog = builder.create();

        stockroomList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick (AdapterView <?> parent, View view, int position, long id){
                String  itemValue    = (String) stockroomList.getItemAtPosition(position);
                // Rows come from the same array, so the lookup finds a match; with duplicate names
                // the first stockroom of that name wins. Saving the name lets the next
                // GetStockrooms restore the choice.
                m_currentStockroom = getStockroomByName(itemValue);
                m_settings.SetCurrentStockroom(m_currentStockroom.Name);

                updateStockroomLabel();
                alertDialog.cancel();
            }
        });

        alertDialog.show();
    }

    /**
     * Linear, case-sensitive exact match that returns the first hit. It returns null when nothing
     * has been fetched yet or when no name matches, such as a saved name whose stockroom no longer
     * exists.
     */
    private Stockroom getStockroomByName(String name)
    {
        if (m_stockrooms == null) return null;
        for (Stockroom sr : m_stockrooms){
            if (sr.Name.equals(name)) return sr;
        }
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With no API user configured, the website hint is shown at 130 pixels high; otherwise it
        // is hidden with zero height.
        if (m_settings.GetAPIUser().isEmpty()){
            m_visitWebsiteLabel.setVisibility(View.VISIBLE);
            m_visitWebsiteLabel.setHeight(130);
        }
        else {
            m_visitWebsiteLabel.setVisibility(View.INVISIBLE);
            m_visitWebsiteLabel.setHeight(0);
        }

        // All buttons are disabled on every resume so nothing can launch while stockrooms and
        // roles are fetched again; GetRoles re-enables them.
        m_buttonDefineAreasActivity.setEnabled(false);
        m_buttonSystemStatusActivity.setEnabled(false);
        m_buttonShowPositionActivity.setEnabled(false);
        m_buttonFixPositionActivity.setEnabled(false);
        m_buttonSetPositionActivity.setEnabled(false);
        m_buttonDefineStockroomsActivity.setEnabled(false);
        m_buttonMaintenanceActivity.setEnabled(false);

        // The two tasks are started independently; the update check does not wait for the
        // stockroom or role fetches.
        new GetStockrooms().execute();

        new CheckUpdateTask().execute();
    }

    /**
     * Fetches stockrooms off the main thread; onPostExecute runs on the main thread and may touch
     * views.
     */
    class GetStockrooms extends AsyncTask<String, Void, Stockroom[]> {
        private Exception exception;

        protected Stockroom[] doInBackground(String... urls) {
            try {
                // Any exception is turned into a null result, which onPostExecute treats as
                // failure.
                return m_connectorAPI.GetStockrooms();
            } catch (Exception e) {
                this.exception = e;
                return null;
            }
        }

        protected void onPostExecute(Stockroom[] data)
        {
            if (data != null) {
                MainActivity.this.m_stockrooms = data;
                // Restores the saved choice; the result is null when the saved name is not in the
                // new list.
                m_currentStockroom = getStockroomByName(m_settings.GetCurrentStockroom());

                // With more than one stockroom the label is shown, and a missing saved choice
                // falls back to the first one. For example, a saved "B" with the list [A, C]
                // selects A. With one or zero stockrooms the label is hidden, and
                // m_currentStockroom keeps the lookup result, which may be null.
                if (data.length > 1) {
                    m_stockroomLabel.setVisibility(View.VISIBLE);
                    m_stockroomLabel.setHeight(130);

                    if (m_currentStockroom == null)
                        m_currentStockroom = m_stockrooms[0];
                    updateStockroomLabel();
                } else {
                    m_stockroomLabel.setVisibility(View.INVISIBLE);
                    m_stockroomLabel.setHeight(0);
                }
            }
            else
                Toast.makeText(MainActivity.this, getString(R.string.failed_to_retrieve_data), Toast.LENGTH_LONG).show();

            // Roles are fetched even when the stockroom fetch failed, so the buttons can still be
            // enabled.
            new GetRoles().execute();
        }
    }

    class GetRoles extends AsyncTask<String, Void, String[]> {
        private Exception exception;

        protected String[] doInBackground(String... urls) {
            try {
                // As in GetStockrooms, any failure becomes a null result.
                return m_connectorAPI.GetRoles();
            } catch (Exception e) {
                this.exception = e;
                return null;
            }
        }

        protected void onPostExecute(String[] data)
        {
            if (data != null) {
                // Any non-null role list, even an empty one, enables the three position screens.
                m_buttonShowPositionActivity.setEnabled(true);
                m_buttonFixPositionActivity.setEnabled(true);
                m_buttonSetPositionActivity.setEnabled(true);

                // The four admin screens need the exact string "admin". For example, ["user"]
                // enables three buttons, while ["admin", "user"] enables all seven.
                boolean roleAdmin = Arrays.asList(data).contains("admin");

                m_buttonDefineAreasActivity.setEnabled(roleAdmin);
                m_buttonSystemStatusActivity.setEnabled(roleAdmin);
                m_buttonDefineStockroomsActivity.setEnabled(roleAdmin);
                m_buttonMaintenanceActivity.setEnabled(roleAdmin);
            } else
                Toast.makeText(MainActivity.this, getString(R.string.failed_to_retrieve_data), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the name of the highest-numbered setup file on the server when its number exceeds
     * the installed versionCode, and null otherwise or on any error.
     */
    class CheckUpdateTask extends AsyncTask<String, Void, String> {
        protected String doInBackground(String... urls) {
            try {
                String[] filenames = m_connectorAPI.GetDownloadFileList("setup-*.apk");
                String filenameMax = "";
                int versionMax = 0;
                for (String filename : filenames){
                    // Strips the prefix and suffix to read the number, so "setup-42.apk" gives 42.
                    // A name that does not reduce to an integer throws, and the catch below
                    // abandons the whole check with null.
                    String vstr = filename.replace("setup-", "").replace(".apk", "");
                    int v = Integer.parseInt(vstr);
                    if (v > versionMax) {
                        versionMax = v;
                        filenameMax = filename;
                    }
                }
                PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                int versionApp = pinfo.versionCode;
                // For example, versionCode 41 with setup-40.apk and setup-42.apk on the server
                // returns "setup-42.apk", while versionCode 42 returns null.
                if (versionApp < versionMax) {
                    return filenameMax;
                }
            } catch (Exception e) {
                return null;
            }
            return null;
        }

        /**
         * Only a non-empty name opens the confirmation dialog. Cancel does nothing; the positive
         * button starts the download.
         */
        protected void onPostExecute(final String filename) {
            if (filename != null && !filename.equals("")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage("Une nouvelle version de l'application est disponible. L'installation va démarrer...")
                        .setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        })
                        .setPositiveButton("Suivant", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Below API 11, or without storage permission, the positive
                                // button does nothing.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && canReadWriteExternal()) {
                                    // The APK always goes to one fixed file name in the public
                                    // Downloads directory.
                                    String destination = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/";
                                    destination += "LorrevoSetup.apk";
                                    final Uri uri = Uri.parse("file://" + destination);

                                    File file = new File(destination);
                                    // Removes any copy from an earlier run before the new download
                                    // is written to the same path.
                                    if (file.exists()) file.delete();

                                    // The file is fetched from the configured API base URL under
                                    // "/Download/".
                                    String url = m_settings.GetAPIURL() + "/Download/" + filename;
                                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                                    request.setDescription("Downloading setup app");
                                    request.setTitle("App download");
                                    request.setDestinationUri(uri);

                                    final DownloadManager manager = (DownloadManager) MainActivity.this.getSystemService(DOWNLOAD_SERVICE);
                                    // The id is kept so the install step can ask DownloadManager
                                    // for this download's MIME type.
                                    final long downloadId = manager.enqueue(request);
                                    final String apkPath = destination;
                                    // Runs when a download-complete broadcast arrives. Every exit
                                    // path unregisters the receiver, so it acts at most once.
                                    BroadcastReceiver onComplete = new BroadcastReceiver() {
                                        public void onReceive(Context ctxt, Intent intent) {
                                            // The downloaded APK must pass the package name and
                                            // signature comparison; otherwise the file is deleted
                                            // and a failure toast is shown instead of installing.
                                            if (!isSignedLikeThisApp(apkPath)) {
                                                File downloaded = new File(apkPath);
                                                if (downloaded.exists()) downloaded.delete();
                                                unregisterReceiver(this);
                                                Toast.makeText(MainActivity.this, getString(R.string.failed_to_retrieve_data), Toast.LENGTH_LONG).show();
                                                return;
                                            }
                                            // Opens the package installer on the file URI, using
                                            // the MIME type DownloadManager reports.
                                            Intent install = new Intent(Intent.ACTION_VIEW);
                                            install.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                                            install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            install.setDataAndType(uri, manager.getMimeTypeForDownloadedFile(downloadId));
                                            startActivity(install);
                                            unregisterReceiver(this);
                                        }
                                    };
                                    // Registered after enqueueing, and stays registered until a
                                    // completion broadcast reaches it.
                                    registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                                }
                            }
                        });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    @Override
    public void OnBarcode(String code) {
        // The scanned text is applied as new settings and RestartApp is then called; any exception
        // along the way shows the raw scanned text in a toast instead.
        try {
            // A fresh Settings object is used here rather than m_settings.
            Settings settings = new Settings(this);
            settings.SetSettingsFromQrCode(code);
            RestartApp();
        }
        catch (Exception ex) {
            Toast.makeText(this, code, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_activity_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Settings opens SettingsActivity; the QR item starts a ZXing scan, beeping according to
        // the saved scan-sound setting. True is returned for every item, recognised or not.
        switch (item.getItemId())
        {
            case R.id.action_settings:
            {
                Intent startSettingsActivity = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(startSettingsActivity);
            }
            break;

            case R.id.action_qr_code_config:
            {
                IntentIntegrator integrator = new IntentIntegrator(this);
                integrator.setBeepEnabled(m_settings.GetScanSound());
                integrator.initiateScan();
            }
            break;
        }

        return true;
    }

    /**
     * Returns true only when the archive parses, declares this app's package name, and carries a
     * non-empty signature array equal element by element, in order, to the installed app's
     * signatures. A lookup failure returns false.
     */
    private boolean isSignedLikeThisApp(String apkPath) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            if (archive == null || !getPackageName().equals(archive.packageName)) return false;
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return archive.signatures != null && archive.signatures.length > 0
                    && Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Needs m_currentStockroom to be non-null, and both callers set it first. For example, a
     * prefix resource reading "Stockroom" and the name "North" give "STOCKROOM: NORTH".
     */
    private void updateStockroomLabel(){
        String stockroomName = getResources().getString(R.string.stockroom) + ": " + m_currentStockroom.Name;
        m_stockroomLabel.setText(stockroomName.toUpperCase());
    }
}
