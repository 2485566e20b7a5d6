/*
 * Shows the app's preferences full screen without a title bar, stored in the shared-preferences
 * file Settings names, and offers a connection test. The fragment loads the preference XML and
 * writes the app version into the versionInfo summary. When the activity is destroyed, the
 * scan-sound setting is pushed to BarcodeUtility. The connection test runs off the UI thread and
 * reports by toast.
 */
package com.lorrevo.gotolightsetup;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.lorrevo.gotolightsetup.barcodetools.BarcodeUtility;
import com.lorrevo.gotolightsetup.connector.ConnectorAPI;
import com.lorrevo.gotolightsetup.settings.Settings;

public class SettingsActivity extends PreferenceActivity
{
	private Settings m_settings = new Settings(this);

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Window features have to be requested before the content is set, so this comes before
		// super.onCreate.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onCreate(savedInstanceState);
		getFragmentManager().beginTransaction().replace(
        android.R.id.content, new FastStockPreferenceFragment()).commit();
	}

	@Override
	protected void onDestroy()
	{
		// Applies the possibly changed scan-sound preference as the screen closes.
		BarcodeUtility.getInstance().setEnableSound(m_settings.GetScanSound());
		super.onDestroy();
	}

	public static class FastStockPreferenceFragment extends PreferenceFragment
	{
		@Override
		public void onCreate(final Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
      // The file name and mode are set before the XML loads, so the preferences read and write the
      // file named by Settings.SETTING_FILENAME.
      getPreferenceManager().setSharedPreferencesName(Settings.SETTING_FILENAME);
      getPreferenceManager().setSharedPreferencesMode(Context.MODE_MULTI_PROCESS);
      addPreferencesFromResource(R.xml.settings);
  		// Stays empty if the package lookup fails, so the placeholder is then replaced with
  		// nothing.
  		String versionName = "";
      try
      {
        versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
      }
      catch (PackageManager.NameNotFoundException e)
      {
        e.printStackTrace();
      }

	  	Preference p = findPreference("versionInfo");
	  	// Replaces the @version@ token in the summary defined in the XML.
	  	p.setSummary(p.getSummary().toString().replace("@version@", versionName));
		}
	}

	public void testConnectionClick(View arg0)
	{
		Toast.makeText(SettingsActivity.this,  getString(R.string.connection_test_started), Toast.LENGTH_SHORT).show();
		// The background step tests connectivity, collecting any error text in m_errorMessage. The
		// UI step shows that text after the failure message.
		AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean> ()
		{

			private StringBuilder m_errorMessage = new StringBuilder();

			@Override
			protected Boolean doInBackground(Void... params)
			{
				Boolean success = false;
				try
				{
					success = new ConnectorAPI(SettingsActivity.this).testConnectivity(m_errorMessage);
					// Adds a one-second wait after the test. If the sleep is interrupted, the test
					// result is still returned.
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				return success;
			}

			@Override
			protected void onPostExecute(Boolean result)
			{
				if(result)
					Toast.makeText(SettingsActivity.this,  getString(R.string.connection_test_result_ok), Toast.LENGTH_LONG).show();
				else
					Toast.makeText(SettingsActivity.this,  getString(R.string.connection_test_result_failed)+" " + m_errorMessage, Toast.LENGTH_LONG).show();					
			}
		};

		task.execute();
	}

}
