/*
 * Keeps process-wide state for the app. On start it stores the application context and a Settings
 * object, then hands both to the BarcodeUtility singleton. On termination it closes that utility's
 * communication.
 */
package com.lorrevo.gotolightsetup;

import android.app.Application;
import android.content.Context;

import com.lorrevo.gotolightsetup.barcodetools.BarcodeUtility;
import com.lorrevo.gotolightsetup.settings.Settings;

/**
 * Application singleton, for providing the application context
 */
public class CoreApplication extends Application {
	private static Settings settings;
	private static Context context;

	@Override
	public void onCreate(){
        super.onCreate();
		
        CoreApplication.context = getApplicationContext();		

		CoreApplication.settings = new Settings(getApplicationContext());
		
		// This must come after the Settings assignment, because init receives the static settings
		// field, which is still null before it.
		BarcodeUtility bu = BarcodeUtility.getInstance();
        bu.init(settings, getApplicationContext());
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext() {
        return CoreApplication.context;
    }
    
    @Override 
    public void onTerminate() {
    	BarcodeUtility bu = BarcodeUtility.getInstance();
    	bu.CloseCommunication();
    	super.onTerminate(); 
    } 
}
