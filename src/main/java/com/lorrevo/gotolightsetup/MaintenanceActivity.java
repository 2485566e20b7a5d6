/*
 * Builds a full-screen maintenance screen whose buttons either open other screens, passing on the
 * StockroomName extra, or run LED controller commands through one ConnectorAPI. Commands go
 * through RunCommand, an AsyncTaskWithProgressDialog that calls a Command off the UI thread and
 * toasts an OK or failure message. Commands that need a controller address first ask for it with
 * askAddress, whose listener starts the task. Replacing a controller chains two such dialogs, so
 * the old and new addresses reach ReplaceLC in that order.
 */
package com.lorrevo.gotolightsetup;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lorrevo.gotolightsetup.connector.ConnectorAPI;
import com.lorrevo.gotolightsetup.tools.AsyncTaskWithProgressDialog;

/**
 * Admin screen: opens the show-all screens and sends the LED controller maintenance commands.
 * The stockroom name it was opened with is handed on to the screens it opens.
 */
public class MaintenanceActivity extends AppCompatActivity {

    /**
     * Created once in onCreate and shared by all six Commands, which call it from RunCommand's
     * background thread.
     */
    private ConnectorAPI m_connectorAPI;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Full Screen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The requestWindowFeature call above has to run before setContentView adds content, or
        // the window rejects the feature request.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maintenance);

        // Built with this activity as its context before any button can be pressed, because every
        // command listener reads this field.
        m_connectorAPI = new ConnectorAPI(this);

        // Each of these buttons opens its screen with this screen's stockroom name, as described
        // in bindScreen.
        bindScreen(R.id.btnShowAllAreas, ShowAllAreasActivity.class);
        bindScreen(R.id.btnShowAllPositions, ShowAllPositionsActivity.class);
        bindScreen(R.id.btnShowAllPositionsOnArea, ShowAllPositionsOnAreaActivity.class);
        bindScreen(R.id.btnShowLidarPositions, ShowLidarPositionsActivity.class);

        // Commands without input run with no execute() arguments, so their params array is empty
        // and unused.
        bindCommand(R.id.btnTestAllLC, new Command() {
            @Override
            public boolean run(String... params) throws Exception {
                return m_connectorAPI.TestAllLC();
            }
        });
        bindCommand(R.id.btnTestLCOutputs, new Command() {
            @Override
            public boolean run(String... params) throws Exception {
                return m_connectorAPI.TestLCOutputs();
            }
        });
        bindCommand(R.id.btnVersionLC, new Command() {
            @Override
            public boolean run(String... params) throws Exception {
                return m_connectorAPI.VersionLC();
            }
        });
        bindCommand(R.id.btnAllOff, new Command() {
            @Override
            public boolean run(String... params) throws Exception {
                return m_connectorAPI.AllOff();
            }
        });

        ((Button) findViewById(R.id.btnTestLC)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The padded address reaches TestLC as params[0] through execute(address).
                // Cancelling the dialog sends nothing.
                askAddress(getString(R.string.led_controller), new AddressListener() {
                    @Override
                    public void onAddress(String address) {
                        new RunCommand(MaintenanceActivity.this, new Command() {
                            @Override
                            public boolean run(String... params) throws Exception {
                                return m_connectorAPI.TestLC(params[0]);
                            }
                        }).execute(address);
                    }
                });
            }
        });

        ((Button) findViewById(R.id.btnReplaceLC)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Old address first, then the new one; the second dialog's title shows the old.
                askAddress(getString(R.string.led_controller), new AddressListener() {
                    @Override
                    public void onAddress(final String oldAddress) {
                        askAddress(getString(R.string.led_controller) + " " + oldAddress + " \u2192", new AddressListener() {
                            @Override
                            public void onAddress(String newAddress) {
                                new RunCommand(MaintenanceActivity.this, new Command() {
                                    @Override
                                    public boolean run(String... params) throws Exception {
                                        // params holds the execute arguments in order: params[0]
                                        // is the old address and params[1] is the new one.
                                        return m_connectorAPI.ReplaceLC(params[0], params[1]);
                                    }
                                }).execute(oldAddress, newAddress);
                            }
                        });
                    }
                });
            }
        });

        ((Button) findViewById(R.id.btnClose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Copies StockroomName from the intent that opened this screen. When that extra is absent,
     * getStringExtra gives null and null is put on the new intent.
     */
    private void bindScreen(int buttonId, final Class<?> screen) {
        ((Button) findViewById(buttonId)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MaintenanceActivity.this, screen);
                intent.putExtra("StockroomName", getIntent().getStringExtra("StockroomName"));
                startActivity(intent);
            }
        });
    }

    private void bindCommand(int buttonId, final Command command) {
        ((Button) findViewById(buttonId)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh task is needed on every click because an AsyncTask instance can be
                // executed only once. The same Command object is reused each time.
                new RunCommand(MaintenanceActivity.this, command).execute();
            }
        });
    }

    /** One ConnectorAPI call, given the execute() arguments. */
    private interface Command {
        boolean run(String... params) throws Exception;
    }

    private interface AddressListener {
        void onAddress(String address);
    }

    /**
     * Asks an LED controller address like EditAreaActivity does. A number is zero-padded to six
     * digits ("42" gives "000042"); other text is passed on as typed.
     */
    private void askAddress(String title, final AddressListener listener) {
        AlertDialog.Builder addressDialog = new AlertDialog.Builder(this);
        addressDialog.setTitle(title);
        addressDialog.setMessage(getString(R.string.enter_address));

        final EditText input = new EditText(this);
        input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // The number keyboard mostly limits entries to digits, but the parse below still has to
        // handle empty or too-large text.
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        addressDialog.setView(input);

        addressDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String address = input.getText().toString();
                try {
                    // Leading zeros are dropped and added back, so "0042" becomes "000042". A
                    // number with more than six digits keeps all of them, so "1234567" stays as it
                    // is. Empty text or a value beyond int range throws and is passed on
                    // unchanged, so an empty entry goes out as an empty address.
                    address = String.format("%06d", Integer.parseInt(address));
                } catch (NumberFormatException e) {
                    // Sent as typed
                }
                listener.onAddress(address);
            }
        });

        // Cancel only closes the dialog and never calls the listener, so in a chained ask the
        // later dialog and the command never run.
        addressDialog.setNegativeButton(getString(R.string.cancel), null);
        addressDialog.show();
    }

    /**
     * Runs one command off the UI thread and toasts the result. An exception counts as a failure.
     */
    class RunCommand extends AsyncTaskWithProgressDialog<String, Void, Boolean> {

        /**
         * The single call this task makes, set once in the constructor.
         */
        private Command m_command;

        private RunCommand(Context context, Command command) {

            // Every maintenance command shows the same saving texts in the progress dialog while
            // it runs.
            super(context, getString(R.string.saving), getString(R.string.wait_while_saving));
            m_command = command;
        }

        @Override
        protected Boolean doInBackground(String... params) {

            try {

                // The Command's boolean result is boxed and becomes the value handed to
                // onCustomPostExecute.
                return m_command.run(params);

            } catch (Exception e) {

                // Any exception from the connector, not only I/O failures, ends up here and is
                // shown as the failure toast.
                return false;
            }
        }

        @Override
        protected void onCustomPostExecute(Boolean isOk) {

            // True toasts the OK text and false toasts the failed-to-save text.
            Toast.makeText(MaintenanceActivity.this, getString(isOk ? R.string.ok : R.string.failed_to_save_data), Toast.LENGTH_LONG).show();
        }
    }
}
