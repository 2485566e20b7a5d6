/*
 * Adapts a reader service reached through ReaderManager to IScanDeviceAPI, with results arriving
 * later as broadcasts rather than as return values. openCommunication initialises the manager once
 * and registers a receiver for four actions. When the service-connected broadcast arrives, the
 * receiver activates the reader, turns keyboard emulation off so data comes by intent, and enables
 * Code 128. Decoded text from either data action goes to the current barcodeHandler, and
 * closeCommunication unregisters the receiver and releases the manager so a later open starts
 * afresh.
 */
package com.lorrevo.gotolightsetup.barcodetools.devices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.cipherlab.barcode.ReaderManager;
import com.cipherlab.barcode.decoder.Decoders;
import com.cipherlab.barcode.decoder.Enable_State;
import com.cipherlab.barcode.decoder.KeyboardEmulationType;
import com.cipherlab.barcode.decoderparams.ReaderOutputConfiguration;
import com.lorrevo.gotolightsetup.barcodetools.BarcodeHandler;

public class CipherLabRK25 implements IScanDeviceAPI{
	
	/**
	 * Receives every decoded string; while null, data broadcasts are read and then dropped.
	 */
	public BarcodeHandler barcodeHandler=null;
	
	private Context m_ctx=null;
	/**
	 * Null means not open: openCommunication and closeCommunication both key on it, so it also
	 * serves as the open flag.
	 */
	private ReaderManager mReaderManager;
	private IntentFilter filter;
	
	public CipherLabRK25(Context ctx) {
		m_ctx=ctx;
	}
	
	@Override
	public void setBarcodehandler(BarcodeHandler barcodeHandler) {this.barcodeHandler=barcodeHandler; }

	@Override
	public boolean openCommunication(){
		boolean res=true;
		try{	
			// The null check makes repeat calls no-ops, so the receiver is not registered a second
			// time while open.
			if(mReaderManager==null){
				mReaderManager = ReaderManager.InitInstance(m_ctx);  

				filter = new IntentFilter();                                
				filter.addAction("com.cipherlab.barcodebaseapi.SOFTTRIGGER_DATA");
				filter.addAction("com.cipherlab.barcodebaseapi.PASS_DATA_2_APP");
				filter.addAction("com.cipherlab.barcodebaseapi.decode_error");  
				filter.addAction("com.cipherlab.barcodebaseapi.SERVICE_CONNECTED"); 
				m_ctx.registerReceiver(myDataReceiver, filter);
			}
		}catch(Exception ex){
			// Any exception from initialisation or registration turns into a false result instead
			// of propagating.
			res=false;
		}
		return res;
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
		if(mReaderManager!=null){
			// Unregistering before Release stops broadcasts from reaching the receiver once the
			// manager is gone; nulling the field lets openCommunication initialise again.
			m_ctx.unregisterReceiver(myDataReceiver);
			mReaderManager.Release();
			mReaderManager=null;
		}
	}

	/**
	 * Dispatches on the action string; registered without a Handler, it runs on the main thread,
	 * and any exception is logged rather than thrown back to the system.
	 */
	private final BroadcastReceiver myDataReceiver = new BroadcastReceiver(){  
		
        @Override  
        public void onReceive(Context context, Intent intent) {  
            try{  
                    if ( intent.getAction().equals("com.cipherlab.barcodebaseapi.SOFTTRIGGER_DATA") )  
                    { 
                        String barcodeData = intent.getStringExtra("Decoder_Data");                    
                        if(barcodeHandler!=null){
    						barcodeHandler.OnBarcodeHandler(barcodeData);
    					}
                    }else if ( intent.getAction().equals("com.cipherlab.barcodebaseapi.PASS_DATA_2_APP") ){  
                        String barcodeData = intent.getStringExtra("Decoder_Data");                    
                        if(barcodeHandler!=null){
    						barcodeHandler.OnBarcodeHandler(barcodeData);
    					}
                    }else if ( intent.getAction().equals("com.cipherlab.barcodebaseapi.SERVICE_CONNECTED") ) {
                    	// Configuration waits for this broadcast because it needs a live service;
                    	// the current output configuration is read first so only keyboard
                    	// emulation changes and its other fields are kept.
                    	mReaderManager.SetActive(true);
            			mReaderManager.GetReaderType();
            			ReaderOutputConfiguration ropc = new ReaderOutputConfiguration();
        				mReaderManager.Get_ReaderOutputConfiguration(ropc);
        				ropc.enableKeyboardEmulation = KeyboardEmulationType.None;
        				mReaderManager.Set_ReaderOutputConfiguration(ropc);
        				// A fresh Decoders object on which only Code 128 is set explicitly.
        				Decoders decoders = new Decoders();
        				decoders.enableCode128 = Enable_State.TRUE;
        				mReaderManager.Set_Decoders_Status(decoders);
            		}else if ( intent.getAction().equals("com.cipherlab.barcodebaseapi.decode_error") ) {
                        // The code is 0 when the extra is absent and is shown to the user as is.
                        int error = intent.getIntExtra("Decoder_Error", 0);
                		Toast.makeText(m_ctx, "Non supported barcode format " + error, Toast.LENGTH_SHORT).show();   
                        
            		}
               
            }
            catch (Exception ex)
            {
            	Log.e("CipherLabRK25","onReceive",ex);          	
            }
            
        }  
    };
}
