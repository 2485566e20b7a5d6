/*
 * Lists the areas of the stockroom named by the "StockroomName" intent extra and, when one is
 * tapped, lights the two end pixels of that area on its LED controller. onCreate sets up a
 * ConnectorAPI for that stockroom and starts GetAllAreas, which fetches the areas off the UI
 * thread. It then wires the close button and the list taps. onPostExecute stores the result in
 * m_areas and binds it to the list, and the tap handler reads m_areas, so taps made before loading
 * finishes do nothing. onPause hides both marker colours that taps may have lit.
 */
package com.lorrevo.gotolightsetup;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.lorrevo.gotolightsetup.barcodetools.BarcodeActivity;
import com.lorrevo.gotolightsetup.connector.ConnectorAPI;
import com.lorrevo.gotolightsetup.model.Area;
import com.lorrevo.gotolightsetup.model.AreaContent;
import com.lorrevo.gotolightsetup.views.SimpleAreaAdapter;

import java.util.Arrays;
import java.util.List;

public class ShowAllAreasActivity extends BarcodeActivity {
	
	private ListView m_areasListView;
	private SimpleAreaAdapter m_adapter;
	private ConnectorAPI m_connectorAPI;
	/**
	 * Stays null until GetAllAreas succeeds; the tap handler treats null as "nothing loaded yet".
	 */
	private List<Area> m_areas = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_show_all_areas);
		
		m_connectorAPI = new ConnectorAPI(this);
		m_connectorAPI.setCurrentStockroomName(getIntent().getStringExtra("StockroomName"));
		
		m_areasListView = (ListView)findViewById(R.id.areasListView);
		new GetAllAreas().execute();
		
		
		Button closeButton = (Button)findViewById(R.id.btnClose);
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				ShowAllAreasActivity.this.finish();
			}
		});
		
		m_areasListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Ignores taps that arrive before the list has loaded or whose index falls outside
				// the loaded areas.
				if (m_areas == null || m_areas.size() <= position)
					return;

				Area a = m_areas.get(position);
				// Only the first AreaContent entry is marked, so an area with no content gives no
				// light at all.
				if (a.Content == null || a.Content.size() <= 0)
					return;

				// Mark the start pixel green and the stop pixel red
				AreaContent c = a.Content.get(0);
				// Reverse swaps the colours: with PixelStart 10 and PixelStop 40, a reversed area
				// lights pixel 40 green and pixel 10 red, so green always marks the same physical
				// end.
				if (c.Reverse) {
					m_connectorAPI.StartTask_ShowOnLedController(c.LCAddress, Color.RED, c.PixelStart, 1, false, false, true);
					m_connectorAPI.StartTask_ShowOnLedController(c.LCAddress, Color.GREEN, c.PixelStop, 1, false, false, true);
				}
				else {
					m_connectorAPI.StartTask_ShowOnLedController(c.LCAddress, Color.GREEN, c.PixelStart, 1, false, false, true);
					m_connectorAPI.StartTask_ShowOnLedController(c.LCAddress, Color.RED, c.PixelStop, 1, false, false, true);
				}
			}
		});
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Hides by colour rather than by pixel, so every start and stop marker lit by any earlier
		// tap goes dark together.
		m_connectorAPI.StartTask_HideColor(Color.RED, true);
		m_connectorAPI.StartTask_HideColor(Color.GREEN, true);
	}
	
	@Override
	public void OnBarcode(String barcode) {

	}

	class GetAllAreas extends AsyncTask<String, Void, Area[]> {
	    private Exception exception;

	    protected Area[] doInBackground(String... params) {
	        try {
	            // Any thrown exception turns into a null result, which onPostExecute reports with
	            // a toast.
	            return m_connectorAPI.GetAreas();
	        } catch (Exception e) {
	            exception = e;
	        }
	        
	        return null;
	    }

	    protected void onPostExecute(Area[] result) 
	    {
	    	if (result != null)
	    	{
	    		// Arrays.asList keeps the array order, so list row positions match the indexes
	    		// that the tap handler uses.
	    		m_areas = Arrays.asList(result);
	    		m_adapter = new SimpleAreaAdapter(ShowAllAreasActivity.this, m_areas);
	    		m_areasListView.setAdapter(m_adapter);
	    	}
	    	else
	    		Toast.makeText(ShowAllAreasActivity.this, getString(R.string.failed_to_retrieve_data), Toast.LENGTH_LONG).show();
	    }
	}
}
