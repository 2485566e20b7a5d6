/*
 * Shows the most recently touched lidar positions as text and refreshes them roughly every 25 ms
 * while the activity is in the foreground. onResume clears the stop flag and starts a polling
 * thread, and onPause sets the flag so the loop ends after its current pass. Each fetched list is
 * posted through runOnUiThread because the TextView may only be changed on the UI thread. A
 * TextToSpeech engine is created in onCreate and shut down in onDestroy.
 */
package com.lorrevo.gotolightsetup;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorrevo.gotolightsetup.barcodetools.BarcodeActivity;
import com.lorrevo.gotolightsetup.connector.ConnectorAPI;

import java.util.List;
import java.util.Locale;

public class ShowLidarPositionsActivity extends BarcodeActivity {
	
	private ConnectorAPI m_connectorAPI;
	private TextView m_lidarPositions;
    private TextToSpeech m_tts;
    /**
     * Written by onPause and onResume on the UI thread and read by the polling thread as its loop
     * condition.
     */
    private boolean m_stop_activity_thread = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_show_lidar_positons);

		m_connectorAPI = new ConnectorAPI(this);
		m_lidarPositions = (TextView)findViewById(R.id.lidarPositions);
		
		Button closeButton = (Button)findViewById(R.id.btnClose);
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				ShowLidarPositionsActivity.this.finish();
			}
		});
		
		m_tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
			
			@Override
			public void onInit(int status) {
				if(status != TextToSpeech.ERROR){
		             //sets language to French
					m_tts.setLanguage(Locale.FRENCH);				
		         }
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		m_stop_activity_thread = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		m_tts.shutdown();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Cleared before each new thread starts, so every resume begins a fresh polling loop.
		m_stop_activity_thread = false;
		startActivityThread();
	}
	
	// Polls the last touched lidar positions until the activity is paused
	private void startActivityThread() {
		
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				while (!m_stop_activity_thread)
				{
					try {
						// Kept final so the UI runnable can capture this pass's result.
						final List<String> positions = m_connectorAPI.LastLidarsTouched();
						
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								m_lidarPositions.setText( positions.toString());
							}
						});
						
						// Paces the loop; if the fetch throws, the sleep is skipped and the loop
						// retries at once.
						Thread.sleep(25);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		t.start();
	}

	@Override
	public void OnBarcode(String barcode) {
		
	}
}
