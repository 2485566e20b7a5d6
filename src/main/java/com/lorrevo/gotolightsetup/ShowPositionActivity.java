/*
 * Looks up a position key that is typed in or scanned as a barcode, lights it in a colour chosen
 * from a spinner, shows its area and position labels, and speaks the areas in French. The Show
 * button, a barcode and a colour change each start a ShowPosition task. That task calls
 * ConnectorAPI.Show in the background and then, on the UI thread, fills the text views, records
 * m_lastSentPositionKey and speaks. m_selectedColor is read by ShowPosition and onPause, so hides
 * use the colour that was shown. onPause hides the last shown key.
 */
package com.lorrevo.gotolightsetup;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorrevo.gotolightsetup.barcodetools.BarcodeActivity;
import com.lorrevo.gotolightsetup.connector.ConnectorAPI;
import com.lorrevo.gotolightsetup.model.Position;
import com.lorrevo.gotolightsetup.views.ColorSpinnerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ShowPositionActivity extends BarcodeActivity {

	private EditText m_positionKeyText;
	private TextView m_areaText;
	private TextView m_positionText;
	private ConnectorAPI m_connectorAPI;
	/**
	 * Key of the last successful show; it is used to hide the old light when the colour changes
	 * and when the activity pauses.
	 */
	private String m_lastSentPositionKey = null;
	private Spinner m_colorSpinner = null;
    private TextToSpeech m_tts;
	private String m_selectedColor = "#00FF00";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_show_position);

		m_connectorAPI = new ConnectorAPI(this);
		m_connectorAPI.setCurrentStockroomName(getIntent().getStringExtra("StockroomName"));
		m_positionKeyText = (EditText)findViewById(R.id.txtPositionKey);
		m_areaText = (TextView)findViewById(R.id.txtArea);
		m_positionText = (TextView)findViewById(R.id.txtPositionLabel);

		m_colorSpinner = (Spinner) findViewById(R.id.spinnerColor);
		ColorSpinnerAdapter adapter = new ColorSpinnerAdapter(this, new ArrayList<String>(this.getColorList()));
		m_colorSpinner.setAdapter(adapter);
		
		m_colorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				String oldColor = m_selectedColor;
				// The adapter was built from getColorList too, and the list is rebuilt the same
				// way each call, so the spinner index picks the matching colour string.
				m_selectedColor = getColorList().get(position);
				
				// Re-show the current position in the newly selected color
				if (!m_positionKeyText.getText().toString().equals(""))
				{
					m_connectorAPI.StartTask_Hide(ShowPositionActivity.this, m_lastSentPositionKey, Color.parseColor(oldColor), true);
					ShowPosition sp = new ShowPosition();
					sp.execute(m_positionKeyText.getText().toString());
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		Button showButton = (Button)findViewById(R.id.btnShow);
		showButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				if (!m_positionKeyText.getText().toString().equals(""))
				{
					ShowPosition sp = new ShowPosition();
					sp.execute(m_positionKeyText.getText().toString());
				}
			}
		});

		Button closeButton = (Button)findViewById(R.id.btnClose);
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				ShowPositionActivity.this.finish();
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
		
		if (m_lastSentPositionKey != null && !m_lastSentPositionKey.equals("")) {
			m_connectorAPI.StartTask_Hide(this, m_lastSentPositionKey, Color.parseColor(m_selectedColor), true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		m_tts.shutdown();
	}
	
	@Override
	public void OnBarcode(String barcode) {
		// Trimmed so the text box shows exactly the key that is looked up.
		m_positionKeyText.setText(barcode.trim());
		ShowPosition sp = new ShowPosition();
		sp.execute(barcode.trim());
	}

	// All combinations of four intensity levels per channel except black, in descending order
	private List<String> getColorList() {
		// Four levels per channel give 4×4×4 = 64 strings; dropping "#000000" leaves 63.
		List<String> colorList = new ArrayList<String>();

		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				for (int k = 0; k < 4; k++) {
					String color = "#"+getColorFromIndex(i)+getColorFromIndex(j)+getColorFromIndex(k);
					
					if (!color.equals("#000000"))
						colorList.add(color);
				}
			}
		}

		// Hex digits sort 0 < 4 < B < F, so reversed string order runs from "#FFFFFF" down to
		// "#00004F", brightest red channel first.
		Collections.sort(colorList, new Comparator<String>() {

			@Override
			public int compare(String lhs, String rhs) {
				return rhs.compareToIgnoreCase(lhs);
			}
		});

		return colorList;
	}

	private String getColorFromIndex(int index) {
		// Indexes outside 0–3 fall back to "FF"; the loops above only pass 0–3.
		String res = "FF";

		switch (index) {
		case 0:
			res = "00";
			break;
		case 1:
			res = "4F";
			break;
		case 2:
			res = "BF";
			break;
		case 3:
			res = "FF";
			break;
		default:
			break;
		}

		return res;
	}

	class ShowPosition extends AsyncTask<String, Void, Position[]> {
		private Exception exception;

		protected Position[] doInBackground(String... params) {
			try {
				// params[0] is the key; the colour is read when the task runs, so a spinner change
				// made just before takes effect.
				return m_connectorAPI.Show(params[0], Color.parseColor(m_selectedColor), true, false, false);
			} catch (Exception e) {
				exception = e;
			}

			return null;
		}

		protected void onPostExecute(Position[] result) 
		{
			// Clears the old position label first, so a failed lookup never leaves a stale label
			// showing.
			m_positionText.setText("");
			
			// A thrown exception means the lookup failed, which is reported differently from an
			// empty or incomplete result, shown as an unknown key.
			if (exception != null)
			{
				m_areaText.setText(R.string.failed_to_retrieve_data);
				return;
			}

			if (result == null || result.length == 0 || result[0].Key == null || result[0].AreaLabel == null)
			{
				m_areaText.setText(R.string.unknown_position_key);
				return;
			}

			// Only the first result supplies the key and position label, but every result adds its
			// area label.
			m_lastSentPositionKey = result[0].Key;
			StringBuilder labels = new StringBuilder();
			for (Position p : result) {
				labels.append(p.AreaLabel);
				labels.append(", ");
			}
			
			// Strips the trailing ", "; the check above guarantees at least one entry, e.g. "A-1,
			// B-2, " becomes "A-1, B-2".
			String labelText = labels.toString().substring(0, labels.toString().length() - 2);
			m_areaText.setText(labelText);

			if (result[0].Label != null)
				m_positionText.setText(result[0].Label);
			
			// Hyphens become spaces and each separator gains "et", so "A-1, B-2" is spoken as "A
			// 1, et B 2".
			String spokenText = labelText.replace('-', ' ');
			spokenText = spokenText.replace(", ", ", et ");
			
			// QUEUE_FLUSH cuts off any unfinished speech, so only the latest lookup is heard.
			m_tts.speak(spokenText, TextToSpeech.QUEUE_FLUSH, null);
		}
	}
}
