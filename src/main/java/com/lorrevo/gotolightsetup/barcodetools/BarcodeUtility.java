/*
 * Process-wide holder of the active scan device, which is chosen from the scan device setting.
 * init creates the device. openCommunication recreates it when the setting has changed since the
 * last init, cancels any pending close, and opens it. CloseCommunication schedules a close one
 * second later on a background task. The remaining methods forward the handler, sound, key and
 * scan calls to the device, and do nothing while no device exists.
 */
package com.lorrevo.gotolightsetup.barcodetools;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.KeyEvent;

import com.lorrevo.gotolightsetup.barcodetools.devices.CipherLabRK25;
import com.lorrevo.gotolightsetup.barcodetools.devices.Dolphin75e;
import com.lorrevo.gotolightsetup.barcodetools.devices.IScanDeviceAPI;
import com.lorrevo.gotolightsetup.barcodetools.devices.KT40;
import com.lorrevo.gotolightsetup.barcodetools.devices.None;
import com.lorrevo.gotolightsetup.barcodetools.devices.TXCOMTinyomII;
import com.lorrevo.gotolightsetup.barcodetools.devices.U8000S;
import com.lorrevo.gotolightsetup.settings.Settings;

public class BarcodeUtility {
    private static final String TAG = "BarcodeUtility";
    private Settings m_settings;
    private Context m_context;

    /**
     * Created lazily on the first getInstance call and shared by every caller after that.
     */
    private static BarcodeUtility mInstance;
    /**
     * Stays -1 until init runs; openCommunication compares it with the current setting to decide
     * whether to rebuild the device.
     */
    private int m_lastUsedDevice = -1;
    private IScanDeviceAPI m_device = null;
    private AsyncTask m_closeTask = null;

    private BarcodeUtility() {
    }

    public static BarcodeUtility getInstance() {
        if (mInstance == null) {
            mInstance = new BarcodeUtility();
        }

        return mInstance;
    }

    public void setBarcodehandler(BarcodeHandler barcodeHandler) {
        if (m_device != null)
            m_device.setBarcodehandler(barcodeHandler);
    }

    public void init(Settings settings, Context context) {

        m_settings = settings;
        m_context = context;

        // Create the device
        try
        {
            // Settings 0, 1, 5, 7 and any unlisted value get the None device. In BarcodeActivity,
            // 1 and 5 are served by the camera button and by key entry.
            switch (m_settings.GetScanDevice()) {
                case 8:
                    m_device = new CipherLabRK25(context);
                    break;

                case 6:
                    m_device = new TXCOMTinyomII(context);
                    break;

                case 4:
                    m_device = new Dolphin75e(context);
                    break;
                case 3:
                    m_device = new U8000S(settings, context);
                    break;

                case 2:
                    m_device = new KT40(settings);
                    break;

                case 0:
                case 1:
                case 5:
                case 7:

                default:
                    m_device = new None();
                    break;
            }
        }
        catch (Exception ex) {

            // If construction fails, m_device keeps its previous object, or null on the first
            // init. m_lastUsedDevice is still updated below, so openCommunication will not try
            // again until the setting changes.
            Log.e(TAG, "Error while opening the barcode device type number:" + m_settings.GetScanDevice(), ex);
        }
        catch (Throwable tr) {
        }

        m_lastUsedDevice = settings.GetScanDevice();
    }

    public void CloseCommunication() {

        m_closeTask = new AsyncClose();
        m_closeTask.execute();
    }

    class AsyncClose extends AsyncTask<Object, Void, Boolean> {
        private Exception exception;

        protected Boolean doInBackground(Object... urls) {
            try {

                // Delay closing so that a quick reopen can cancel it
                Thread.sleep(1000);

                // cancel(true) interrupts the sleep, which throws InterruptedException and skips
                // the close. A cancel that lands after the sleep is caught by isCancelled.
                if (!isCancelled() && m_device != null)
                    m_device.closeCommunication();
            }
            catch (Exception e) {
                this.exception = e;
            }

            return false;
        }

        protected void onPostExecute(Boolean values) {
        }
    }

    /**
     * Open the scan device, recreating it if the configured device type changed.
     */
    public void openCommunication() {

        // Reads m_settings, so init must have run first. Example: last device 2, setting now 8:
        // the KT40 is closed and a CipherLabRK25 is created.
        if (m_lastUsedDevice != m_settings.GetScanDevice()) {

            if (m_device != null) {
                m_device.closeCommunication();
            }

            init(m_settings, m_context);
        }

        if (m_closeTask != null) {
            // Stops a close that CloseCommunication scheduled within the last second; cancelling a
            // task that has already finished has no effect.
            m_closeTask.cancel(true);
        }

        if (m_device != null) {
            m_device.openCommunication();
        }
    }

    public boolean isOpened() {
        if (m_device != null)
            return m_device.isOpened();

        return false;
    }

    public void setEnableSound(boolean enable) {
        if (m_device != null)
            m_device.setEnableSound(enable);
    }

    public void onKeyDown(int keyCode, KeyEvent event) {

        if (m_device != null) {
            m_device.onKeyDown(keyCode, event);
        }
    }

    public void Scan() {

        if (m_device != null)
            m_device.Scan();
    }
}
