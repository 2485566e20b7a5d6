/*
 * Drives a scan engine reached through a serial port plus a control object opened on a /proc path.
 * Opening creates both and, when the descriptor is positive, starts a thread that loops reading
 * the port and posts each result as a Message to a Handler built in the constructor. The Handler
 * optionally plays the notification sound and then passes the text to barcodeHandler. Scan keys or
 * Scan() pulse the trigger through the control object, with a 500 ms guard against repeats.
 */
package com.lorrevo.gotolightsetup.barcodetools.devices;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.android.barcode.SerialPort;
import com.lorrevo.gotolightsetup.CoreApplication;
import com.lorrevo.gotolightsetup.barcodetools.BarcodeHandler;
import com.lorrevo.gotolightsetup.barcodetools.DeviceControl;
import com.lorrevo.gotolightsetup.settings.Settings;

import java.io.UnsupportedEncodingException;

public class KT40 implements IScanDeviceAPI
{
	public static final int KEY_F1 = KeyEvent.KEYCODE_F1;
    public static final int KEY_F2 = KeyEvent.KEYCODE_F2;
    public static final int KEY_F3 = KeyEvent.KEYCODE_F3;
    /**
     * Raw key codes for the scan buttons; onKeyDown treats all three alike.
     */
    public static final int KEY_SCAN1 = 134;
    public static final int KEY_SCAN2 = 135;
    public static final int KEY_SCAN3 = 136;
    
    private static final String TAG="KT40";
    
    public BarcodeHandler barcodeHandler=null;
    private int KEY_POSITION=0;
    private String str = new String();
    /**
     * Overwritten by the read thread on each pass and sent as the message object.
     */
    private String buff = new String();
    /**
     * Positive only after a successful open; closeCommunication passes it to SerialPort.close.
     */
    private int fd;
    private SerialPort mSerialPort;
    private Handler handler = null;
    private boolean Opened=false;
    private ReadThread m_thread=null;
    private boolean m_sound=false;
    /**
     * Set by Scan and cleared by a timer 500 ms later, so triggers inside that window are ignored.
     */
    private boolean m_scanOngoing=false;
    private DeviceControl DevCtrl;

	public KT40(Settings settings){
		// A Handler made without a Looper binds to the constructing thread's looper, so the
		// constructor must run on a thread that has one; sound and callback then run there, not on
		// the read thread.
		handler = new Handler(){    	
			@Override
			public void handleMessage(Message msg){
				super.handleMessage(msg);
				// Only what 1 carries data; the what 0 messages sent for null reads fall through
				// with no effect.
				if(msg.what == 1){
					String barcode=(String)msg.obj;
					try{
						// Sound and delivery sit in separate try blocks, so a failing ringtone
						// does not stop the barcode being delivered.
						if(m_sound)
							playScanSound();
					}catch(Exception e){
						Log.d(TAG, String.valueOf(e.getMessage()));
					}
					try{
						if(barcodeHandler!=null)
							barcodeHandler.OnBarcodeHandler(barcode);
					}catch(Exception e){
						Log.d(TAG, String.valueOf(e.getMessage()));
					}
				}
			}			
		};
		// Opened once the handler is there, so the read thread has somewhere to send data.
		openCommunication();
		setEnableSound(settings.GetScanSound());
	}
	
	@Override
	public void setBarcodehandler(BarcodeHandler barcodeHandler) {this.barcodeHandler=barcodeHandler; }
	
	@Override
	public boolean openCommunication() {		
	        try {
	        	// Repeat opens return early, so at most one read thread runs.
	        	if(Opened==true)
	        		return true;	        	
	        	DevCtrl = new DeviceControl("/proc/driver/scan");
	        	mSerialPort = new SerialPort("/dev/ttyMT0", 9600);
	            fd = mSerialPort.getFd();
	            // A descriptor of 0 or less leaves Opened false and starts no thread; false is
	            // returned only when an exception is thrown.
	            if(fd>0){
	            	Log.d(TAG,"opened");
	            	Opened=true;
	            	m_thread = new ReadThread();
	            	m_thread.start();
	            }
	        } catch (Exception e) {
	        	Log.d(TAG, String.valueOf(e.getMessage()));
	        	return false;
	        }
		return true;
	}
	
	@Override
	public void closeCommunication() {
		if(Opened==false)
			return;
		// Cleared first so isOpened reports closed even if the close steps below throw.
		Opened=false;
		if(m_thread!=null){
			// The loop checks isInterrupted between reads, so it stops after the read in progress
			// returns.
			m_thread.interrupt();
			m_thread=null;
		}
		try {
			SerialPort.close(fd);
        	} catch (Exception e) {
        		Log.d(TAG, String.valueOf(e.getMessage()));
        		e.printStackTrace();
        	}
         try {
             DevCtrl.DeviceClose();
         } catch (Exception e) {
        	 Log.d(TAG, String.valueOf(e.getMessage()));
             e.printStackTrace();
         }
	}
	
	@Override
	public boolean isOpened() {		
		return Opened;
	}

	@Override
	public void setEnableSound(boolean enable) {
		m_sound=enable;		
	}
	
	@Override
	public void onKeyDown(int keyCode, KeyEvent event) {	
		switch (keyCode){
		case KEY_SCAN1:
		case KEY_SCAN2:
		case KEY_SCAN3:
			Scan();
			break;
		}
	}
	
	@Override
	public void Scan() {	
		if(m_scanOngoing)
			return;
		m_scanOngoing=true;	
		// 500 ms total with a 1000 ms tick interval, so no tick fires and onFinish clears the
		// guard. Example: presses at 0 ms and 300 ms trigger once; a press at 600 ms triggers
		// again.
		new CountDownTimer(500, 1000) {

		     public void onTick(long millisUntilFinished) { }

		     public void onFinish() {
		    	 m_scanOngoing=false;
		     }
		  }.start();
		try {
			// The trigger is switched off before on, so every call begins from the off state.
			DevCtrl.PowerOnDevice();
			DevCtrl.TriggerOffDevice();
			DevCtrl.TriggerOnDevice();
        	} catch (Exception e) {
        		Log.d(TAG, String.valueOf(e.getMessage()));
        	}
	}	

	
	private void playScanSound(){		
		try {
            // The application context is used, so the sound plays without an Activity reference.
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(CoreApplication.getAppContext(), notification);
            r.play();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	private class ReadThread extends Thread {

        @Override
        public void run() {
            super.run();
            while(!isInterrupted()) {  
                try {
                	// Reads up to 1024 per call; a null result still posts a what 0 message.
                	buff = mSerialPort.ReadSerial(fd, 1024);
                    if (buff != null) {
                    	Log.d(TAG, "end" + buff + buff.length());                        
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = buff;
                        handler.sendMessage(msg); 
                    }
                    else{
                    	Message msg = new Message();
	                    msg.what = 0;
	                    handler.sendMessage(msg);
                    }
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
