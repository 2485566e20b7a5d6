/*
 * Adapts a Bluetooth serial scanner through the BluetoothSPP library. All setup happens in the
 * constructor, which starts the SPP service, auto-connects by device name and forwards each
 * received message string to barcodeHandler. The open, close and scan methods do nothing, so the
 * link lasts as long as the object.
 */
package com.lorrevo.gotolightsetup.barcodetools.devices;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.Toast;

import app.akexorcist.bluetotohspp.library.BluetoothSPP;

import com.lorrevo.gotolightsetup.R;
import com.lorrevo.gotolightsetup.barcodetools.BarcodeHandler;

public class TXCOMTinyomII implements IScanDeviceAPI{
	
	public BarcodeHandler barcodeHandler=null;
	
	private Context m_ctx=null;
	private BluetoothSPP bt;
	
	public TXCOMTinyomII(Context ctx) {
		m_ctx=ctx;
		bt = new BluetoothSPP(m_ctx);  
		// With Bluetooth off, nothing is set up and only a toast appears; the object still exists
		// but never delivers data.
		if(bt.isBluetoothEnabled()) {
			if(!bt.isServiceAvailable()) {
				bt.setupService();
			}
			bt.startService(false);
			bt.autoConnect("SW61B");
			bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
		        public void onDataReceived(byte[] data, String message) {
		        	if(barcodeHandler!=null)
						barcodeHandler.OnBarcodeHandler(message);
		        }
		    });
		} else {
			Toast.makeText(m_ctx, m_ctx.getString(R.string.TXComTinyomIISupport), Toast.LENGTH_LONG).show();
		}
	}
		
	@Override
	public void setBarcodehandler(BarcodeHandler barcodeHandler) {this.barcodeHandler=barcodeHandler; }
	
	@Override
	public boolean openCommunication() {
		return true;
	}
	
	@Override
	public boolean isOpened() {		
		return true; 
	}

	@Override
	public void setEnableSound(boolean enable) {
	}
	
	@Override
	public void onKeyDown(int keyCode, KeyEvent event) {
	}
	
	@Override
	public void Scan() {
		
	}

	@Override
	public void closeCommunication() {
	}
	
	
}
