/*
 * Base activity that turns several scan sources into one call, OnBarcode(String). Broadcast
 * intents from two scanner types, keystrokes typed into the scanText field, and the device held by
 * the BarcodeUtility singleton pass through OnBarcodeHandler. That method trims the value, strips
 * a configured prefix and swaps a configured character. Camera scans and NFC tag ids skip this
 * cleanup and go straight to OnBarcode. The m_isInFront flag, set in onResume and cleared in
 * onPause, drops handler scans that arrive while the activity is in the background. The same two
 * lifecycle calls also reopen and close the scan device and NFC foreground dispatch.
 */
package com.lorrevo.gotolightsetup.barcodetools;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.lorrevo.gotolightsetup.R;
import com.lorrevo.gotolightsetup.settings.Settings;

public class BarcodeActivity extends ActionBarActivity implements BarcodeHandler {

    // Used for NFC
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    private BroadcastReceiver receiver;
    private BroadcastReceiver proGloveReceiver;

    protected Settings m_settings = null;
    private boolean m_isInFront = false;
    private EditText m_scanInput = null;
    /**
     * Characters gathered by ProcessScanKey for the reading in progress; replaced with an empty
     * builder when Tab or Enter ends the reading.
     */
    private StringBuilder m_pendingReading = new StringBuilder();
    private NfcAdapter nfcAdapter = null;
    private PendingIntent m_pendingIntent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        m_settings = new Settings(this);

        // Verify the device has NFC
        NFCInit();

        // Receivers for Symbol and ProGlove scanner devices
        registerBR();

        //Don't show the titlebar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);

        // Warn if the barcode device is not opened
        if (!BarcodeUtility.getInstance().isOpened()) {
            Toast.makeText(this, getString(R.string.serial_error), Toast.LENGTH_LONG).show();
        }
    }

    private void registerBR() {
        // For Symbol scanners
        try {
            IntentFilter filter = new IntentFilter();
            // Broadcasts with this action carry the scan in a string extra; any exception while
            // reading it is swallowed inside onReceive so that a malformed broadcast cannot crash
            // the receiver.
            filter.addAction( "SCANACTION" );

            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, final Intent intent) {

                    try {
                        String text = intent.getStringExtra("com.motorolasolutions.emdk.datawedge.data_string");
                        OnBarcodeHandler(text);
                    } catch (Exception ex) {
                    }
                }
            };

            // Both receivers are registered in onCreate and unregistered in onDestroy, so they
            // stay live for the whole activity lifetime; m_isInFront in OnBarcodeHandler is what
            // stops background delivery.
            registerReceiver(receiver, filter);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
        }

        // For ProGlove scanners
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.proglove.api.BARCODE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            proGloveReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, final Intent intent) {

                    try {
                        // The action is checked again even though the filter admits only this
                        // action.
                        if (intent.getAction().equals("com.proglove.api.BARCODE")) {
                            String text = intent.getStringExtra("com.proglove.api.extra.BARCODE_DATA");
                            OnBarcodeHandler(text);
                        }
                    } catch (Exception ex) {
                    }
                }
            };

            registerReceiver(proGloveReceiver, filter);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        unregisterReceiver(proGloveReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Every key press is offered to the active scan device first and then handled normally;
        // the device's handling does not change the returned value.
        BarcodeUtility.getInstance().onKeyDown(keyCode, event);

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause()
    {
        // Cleared first so that scans already queued on the UI thread are dropped when their
        // runnable checks the flag after the pause.
        m_isInFront = false;
        NFCPause();
        // The close is only scheduled, one second later, so the openCommunication in the next
        // onResume can cancel it when the user just switches between activities.
        BarcodeUtility.getInstance().CloseCommunication();
        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();
        NFCResume();

        m_isInFront = true;
        // This class sets no content view itself, so the field may be absent from a layout;
        // without it the key-entry setup is skipped.
        m_scanInput = (EditText) findViewById(R.id.scanText);

        if (m_scanInput != null) {

            m_scanInput.requestFocus();

            if (m_settings.GetScanDevice() == 5) {

                // Scans arrive as key events in the input field
                m_scanInput.setVisibility(View.VISIBLE);

                // Returning true for every key, down or up, keeps the EditText from inserting
                // characters; only ACTION_DOWN feeds ProcessScanKey, so each key is counted once.
                m_scanInput.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            ProcessScanKey(event, m_scanInput);
                        }
                        return true;
                    }
                });
            } else
                m_scanInput.setVisibility(View.INVISIBLE);
        }

        // Focus was just given to the scan field, which would bring up the soft keyboard, so the
        // keyboard is hidden for whichever view now holds focus.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // Try to open the barcode device
        BarcodeUtility.getInstance().openCommunication();

        // The handler is set after openCommunication, because that call may recreate the device,
        // and the new device must deliver to this activity.
        BarcodeUtility.getInstance().setBarcodehandler(this);

        Button manualScan = (Button) findViewById(R.id.buttonManualScan);

        if (manualScan != null) {

            if (m_settings.GetScanDevice() == 1) {

                // Activate camera zxing
                manualScan.setVisibility(View.VISIBLE);
                manualScan.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The camera scan result comes back through onActivityResult, not through
                        // OnBarcodeHandler.
                        IntentIntegrator scanIntegrator = new IntentIntegrator(BarcodeActivity.this); // QR & barcode scanning
                        scanIntegrator.setBeepEnabled(m_settings.GetScanSound());
                        scanIntegrator.initiateScan();
                    }
                });
            }
            else
                manualScan.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void OnBarcodeHandler(final String value) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_isInFront) {

                    // Example: prefix size 2, old "-", new "": " AB12-34 " becomes "AB12-34", then
                    // "12-34", then "1234". If the prefix size exceeds the length, substring
                    // throws, the replacement is skipped and the trimmed value is passed on
                    // unchanged.
                    String scanBC = value.trim();

                    try {
                        scanBC = scanBC.substring(m_settings.GetBarcodePrefixRemovalSize());
                        try
                        {
                            if (m_settings.GetBarecodeReplaceOldChar() != null && m_settings.GetBarecodeReplaceOldChar().length() > 0)
                                scanBC = scanBC.replace(m_settings.GetBarecodeReplaceOldChar(), m_settings.GetBarecodeReplaceNewChar());
                        }
                        catch (Exception ex) {
                        }
                    } catch (Exception ex) {
                    }

                    OnBarcode(scanBC);
                }
            }
        });
    }

    /**
     * Does nothing here. Every scan path ends in this call, so overriding it is how a subclass
     * receives codes.
     */
    public void OnBarcode(String code)
    {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // user has scanned a barcode with zxing scanner
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);

        if (scanningResult != null) {

            // call the onBarcodeInput function:
            // pass the scan result content as the barcode_string
            if(scanningResult.getContents() != null)
                OnBarcode(scanningResult.getContents());
        }
        else {

            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Example: keys A, 1, Enter deliver "A1" and clear the field. Keys whose unicode value falls
     * outside 32 to 127, such as Shift with value 0, add nothing.
     */
    public void ProcessScanKey(KeyEvent event, EditText field)
    {

        // Tab or Enter ends the current reading
        if (event.getKeyCode() == KeyEvent.KEYCODE_TAB || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {

            field.setText("");
            OnBarcodeHandler(m_pendingReading.toString());
            m_pendingReading = new StringBuilder();
            return;
        }

        int unicodeChar = event.getUnicodeChar();

        if (unicodeChar >= 32 && unicodeChar <= 127)
            m_pendingReading.append((char)unicodeChar);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        String action = intent.getAction();

        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
         || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
         || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {

            Parcelable parcelable = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // Tag ids skip the prefix and replacement rules and the m_isInFront check; for
            // example, id bytes {0x04, 0xA1} arrive as "04A1".
            final String tagID = bytesToHex(((Tag) parcelable).getId());

            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        OnBarcode(tagID);
                    }
                });
            } catch (Exception ex) {
            }
        }
    }

    public static String bytesToHex(byte[] bytes)
    {
        // Each byte becomes two characters. The & 0xFF maps negative bytes into 0 to 255, so -1
        // becomes 255 and then "FF".
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public void NFCInit()
    {
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter != null) {

            //intent that gets started when a tag is discovered
            m_pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        }
    }

    public void NFCPause()
    {
        if (nfcAdapter != null)
            nfcAdapter.disableForegroundDispatch(this);
    }

    public void NFCResume()
    {
        // Null filters and tech lists send every discovered tag to this activity while it is in
        // the foreground; if NFC is switched off at resume, dispatch is not enabled.
        if (nfcAdapter != null && nfcAdapter.isEnabled())
            nfcAdapter.enableForegroundDispatch(this, m_pendingIntent, null, null);
    }

    /**
     * Finishes this activity and starts the package's launch activity with CLEAR_TOP and NEW_TASK,
     * clearing activities above it in its task.
     */
    protected void RestartApp() {

        finish();
        Intent i = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage( getBaseContext().getPackageName() );
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }
}
