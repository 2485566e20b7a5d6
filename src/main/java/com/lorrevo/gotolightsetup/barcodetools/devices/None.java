/*
 * No-op adapter for when no scanner is used: opening and isOpened both report true, the handler
 * passed in is discarded, and the remaining methods do nothing, so no barcode is ever delivered.
 */
package com.lorrevo.gotolightsetup.barcodetools.devices;

import android.view.KeyEvent;

import com.lorrevo.gotolightsetup.barcodetools.BarcodeHandler;

public class None implements IScanDeviceAPI{

	@Override
	public boolean openCommunication() {
		return true;
	}

	@Override
	public boolean isOpened() {		
		return true;
	}

	@Override
	public void Scan() {
		
	}

	@Override
	public void closeCommunication() {
		
	}

	@Override
	public void onKeyDown(int keyCode, KeyEvent event) {
		
	}

	@Override
	public void setBarcodehandler(BarcodeHandler barcodeHandler) {
		
	}

	@Override
	public void setEnableSound(boolean enable) {
		
	}

}
