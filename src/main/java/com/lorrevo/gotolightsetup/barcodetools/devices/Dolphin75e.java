/*
 * Adapts scanners exposed by an AIDC manager to IScanDeviceAPI, with this object acting as barcode
 * and trigger listener for each reader. The manager is created asynchronously in the constructor;
 * its callback builds one BarcodeReader per connected device, registers the listeners and applies
 * a fixed decoder property set. openCommunication claims the readers collected so far and
 * closeCommunication releases them, so both act only on readers the callback has already added.
 * Decoded data reaches barcodeHandler through onBarcodeEvent.
 */
package com.lorrevo.gotolightsetup.barcodetools.devices;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.Toast;

import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeFailureEvent;
import com.honeywell.aidc.BarcodeReadEvent;
import com.honeywell.aidc.BarcodeReader;
import com.honeywell.aidc.BarcodeReaderInfo;
import com.honeywell.aidc.ScannerUnavailableException;
import com.honeywell.aidc.TriggerStateChangeEvent;
import com.honeywell.aidc.UnsupportedPropertyException;
import com.lorrevo.gotolightsetup.barcodetools.BarcodeHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Dolphin75e implements IScanDeviceAPI, BarcodeReader.BarcodeListener, BarcodeReader.TriggerListener {
	
	public BarcodeHandler barcodeHandler=null;
	
	private Context m_ctx=null;
	private AidcManager manager;
	/**
	 * Filled only inside the creation callback, so it stays empty until that has run; isOpened
	 * reports on its size.
	 */
	private List<BarcodeReader> barcodeReaders;

	@Override
	public void setBarcodehandler(BarcodeHandler barcodeHandler) {this.barcodeHandler=barcodeHandler; }
	
	public Dolphin75e(Context ctx) {
		m_ctx=ctx;		
		barcodeReaders = new ArrayList<BarcodeReader>();
		// create returns before the manager exists, so every reader setup has to happen inside
		// this callback.
		AidcManager.create(m_ctx, new AidcManager.CreatedCallback() { // The Honeywell device lets us know when it's ready
            @Override
            public void onCreated(AidcManager aidcManager) {
                manager = aidcManager;

                // for each discovered  device...
                for (BarcodeReaderInfo info : manager.listConnectedBarcodeDevices()) {
                	// create a BarcodeReader instance using the AidcManager
                    BarcodeReader  reader = manager.createBarcodeReader(info.getName());

                    // set this class to be the BarcodeListener, so we know when we've scanned a barcode
                    barcodeReaders.add(reader);
                    // The reader is listed as soon as it exists, so open and close act on it
                    // whatever happens in the property calls that follow.
                    reader.addBarcodeListener(Dolphin75e.this);
                    // set the trigger mode to auto control
                    try {
                        // A reader without this property is still kept; the
                        // UnsupportedPropertyException is ignored and setup continues.
                        reader.setProperty("TRIG_CONTROL_MODE", "autoControl");
                    } catch (UnsupportedPropertyException e) { }
                    // register to receive trigger changed events
                    reader.addTriggerListener(Dolphin75e.this);
                    
                    // decoder params
                	Map<String, Object> properties = new HashMap<String, Object>(); 
                	// Set decoder to window mode
                	properties.put("DEC_WINDOW_MODE", true);
                	// Enable notifications of bad reads
                	properties.put("NTF_BAD_READ_ENABLED", true);
                	// Use this decoder options
                	properties.put("DEC_CODE128_ENABLED", true);
                	properties.put("DEC_GS1_128_ENABLED", true);
                	properties.put("DEC_QR_ENABLED", true);
                	properties.put("DEC_CODE39_ENABLED", true);
                	properties.put("DEC_DATAMATRIX_ENABLED", true);
                	properties.put("DEC_UPCA_ENABLE", true);
                	properties.put("DEC_UPCA_CHECK_DIGIT_TRANSMIT", true);
                	properties.put("DEC_EAN13_ENABLED", true);
                	properties.put("DEC_EAN13_CHECK_DIGIT_TRANSMIT", true);
                	properties.put("DEC_EAN8_ENABLED", true);
                	properties.put("DEC_EAN8_CHECK_DIGIT_TRANSMIT", true);
                	// Disable the following decoders
                	properties.put("DEC_AZTEC_ENABLED", false);
                	properties.put("DEC_CODABAR_ENABLED", false);
                	properties.put("DEC_I25_ENABLED", false);
                	properties.put("DEC_PDF417_ENABLED", false);
                	// Set the maximum length of Code39 barcodes to read
                	properties.put("DEC_CODE39_MAX_LENGTH", 10);
                	reader.setProperties(properties);                    
                }
            }
        });
	}
	
	@Override
	public boolean isOpened() {
		// False both before the creation callback has run and when no devices are connected.
		return barcodeReaders.size()>0;
	}
	
	@Override
	public boolean openCommunication() {
		// A reader that cannot be claimed shows a toast and the loop moves on to the rest; the
		// method returns true in every case.
		for (BarcodeReader reader : barcodeReaders){			
		    try {
				reader.claim();
			} catch (ScannerUnavailableException e) {
				e.printStackTrace();
				Toast.makeText(m_ctx, "Scanner unavailable", Toast.LENGTH_SHORT).show();
			}
		}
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
		for (BarcodeReader reader : barcodeReaders){
			// Readers stay in the list after release, so a later openCommunication calls claim on
			// the same instances again.
			reader.release();
		}
	}
	
	/**
     * BarcodeListener interface methods
     */
    @Override
    public void onBarcodeEvent(BarcodeReadEvent barcodeReadEvent) {
    	// With no handler set, the decoded string is dropped.
    	if(barcodeHandler!=null){
			barcodeHandler.OnBarcodeHandler(barcodeReadEvent.getBarcodeData());
		}
    }

    /**
     * TriggerListener interface methods
     */
    @Override
    public void onTriggerEvent(TriggerStateChangeEvent triggerStateChangeEvent) {
    }

    @Override
    public void onFailureEvent(BarcodeFailureEvent failureEvent) {
        
    }
}
