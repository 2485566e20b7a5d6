/*
 * Drives a built-in scanner through the platform ScanDevice class, with results arriving as
 * broadcasts on SCAN_ACTION. The constructor opens at once; opening registers the receiver and
 * sets output mode, vibration, laser mode and, from settings, beep or silence. Scan starts a read,
 * and the receiver turns the returned bytes into a string for barcodeHandler and then stops the
 * scan.
 */
package com.lorrevo.gotolightsetup.barcodetools.devices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.device.ScanDevice;
import android.util.Log;
import android.view.KeyEvent;

import com.lorrevo.gotolightsetup.barcodetools.BarcodeHandler;
import com.lorrevo.gotolightsetup.settings.Settings;

public class U8000S implements IScanDeviceAPI{
	
	private final static String SCAN_ACTION = "scan.rcv.message";
	public final static int KEYCODE_F11 = KeyEvent.KEYCODE_F11;
	
    private static final String TAG = "U8000S";
    private Context m_ctx=null;
    private Settings m_settings=null;
    private ScanDevice m_scanDevice;
    /**
     * Guards open and close so the receiver is registered and unregistered once per cycle;
     * isOpened does not read it.
     */
    private boolean m_opened=false;
    public BarcodeHandler barcodeHandler=null;


    public U8000S(Settings settings,Context ctx){
    	m_ctx=ctx;
    	m_scanDevice = new ScanDevice();
    	m_settings=settings;
    	openCommunication();
    }
	
	@Override
	public boolean openCommunication() {
		if(m_opened)
			return true;
		m_opened=true;
		IntentFilter filter = new IntentFilter();
        filter.addAction(SCAN_ACTION);
        m_ctx.registerReceiver(mScanReceiver, filter);

        m_scanDevice.openScan();
        m_scanDevice.setOutScanMode(0);
        m_scanDevice.setScanVibrate();
        m_scanDevice.setScanLaserMode(8);
        if(m_settings.GetScanSound())
        	m_scanDevice.setScanBeep();
        else
        	m_scanDevice.setScanUnBeep();
        
        return true;
	}
	
	@Override
	public boolean isOpened() {		
		return true;
	}
	
	@Override
	public void onKeyDown(int keyCode, KeyEvent event) {
	}

	@Override
	public void setBarcodehandler(BarcodeHandler barcodeHandler) {this.barcodeHandler=barcodeHandler;}

	@Override
	public void Scan() {
		m_scanDevice.startScan();		
	}

	@Override
	public void closeCommunication() {
		if(!m_opened)
			return;
		m_opened=false;
		m_ctx.unregisterReceiver(mScanReceiver);
		m_scanDevice.closeScan();		
	}

	@Override
	public void setEnableSound(boolean enable) {
		if(enable)
			m_scanDevice.setScanBeep();
		else
			m_scanDevice.setScanUnBeep();		
	}
	
	private BroadcastReceiver mScanReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            // The byte array is read under this key as written; the length extra limits how many
            // bytes are decoded, and when it is missing the 0 default gives an empty string. The
            // text uses the platform default charset.
            byte[] barcode = intent.getByteArrayExtra("barocode");
            int barcodelen = intent.getIntExtra("length", 0);
            byte barcodeType = intent.getByteExtra("barcodeType", (byte) 0); 
            Log.i("debug", "----codetype--"+barcodeType);
            String barcodeStr = new String(barcode, 0, barcodelen);
            if(barcodeHandler!=null)
				barcodeHandler.OnBarcodeHandler(barcodeStr);
            // Runs after delivery even when no handler is set.
            m_scanDevice.stopScan();
        }
    };
}
