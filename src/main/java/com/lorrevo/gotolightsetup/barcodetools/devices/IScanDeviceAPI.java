/*
 * Common contract each scanner adapter implements: open and close the link, trigger a scan, route
 * key presses, and pass decoded text to a BarcodeHandler.
 */
package com.lorrevo.gotolightsetup.barcodetools.devices;

import android.view.KeyEvent;

import com.lorrevo.gotolightsetup.barcodetools.BarcodeHandler;

public interface IScanDeviceAPI {	
	public boolean openCommunication();
	public boolean isOpened();
	public void Scan();
	public void closeCommunication();
	public void onKeyDown(int keyCode, KeyEvent event);
	public void setBarcodehandler(BarcodeHandler barcodeHandler);
	public void setEnableSound(boolean enable);	
}
