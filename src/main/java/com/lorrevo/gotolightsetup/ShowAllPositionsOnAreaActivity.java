/*
 * Lists the stockroom's areas and, when one is tapped, asks the connector to light all positions
 * in that area in a dim green. onCreate sets up a ConnectorAPI with the "StockroomName" intent
 * extra and starts GetAreas to fetch the areas in the background. onPostExecute stores them in
 * m_areas and binds the adapter. Taps pass the tapped area's AreaID to the connector, and onPause
 * hides the colour used.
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
import com.lorrevo.gotolightsetup.views.SimpleAreaAdapter;

import java.util.Arrays;
import java.util.List;

public class ShowAllPositionsOnAreaActivity extends BarcodeActivity {
	
	private ListView m_areaListView;
	private SimpleAreaAdapter m_adapter;
	private ConnectorAPI m_connectorAPI;
	private List<Area> m_areas = null;
	/**
	 * A darker green than the other listing screens use; onPause hides this same value, so it
	 * turns off exactly what taps lit.
	 */
	private String m_selectedColor = "#005000";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_show_all_positions_on_area);

		m_connectorAPI = new ConnectorAPI(this);
		m_connectorAPI.setCurrentStockroomName(getIntent().getStringExtra("StockroomName"));
		
		m_areaListView = (ListView)findViewById(R.id.areasListView);
		new GetAreas().execute();

		Button closeButton = (Button)findViewById(R.id.btnClose);
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				ShowAllPositionsOnAreaActivity.this.finish();
			}
		});
		
		m_areaListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Guards against taps before loading finishes or past the end of the loaded list.
				if (m_areas == null || m_areas.size() <= position)
					return;

				// Only the AreaID and colour are sent; the connector picks which positions belong
				// to the area.
				m_connectorAPI.StartTask_showAllPositionsOnArea(m_areas.get(position).AreaID, Color.parseColor(m_selectedColor), true);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		m_connectorAPI.StartTask_HideColor(Color.parseColor(m_selectedColor), true);
	}
	
	@Override
	public void OnBarcode(String barcode) {

	}

	class GetAreas extends AsyncTask<String, Void, Area[]> {
	    private Exception exception;

	    protected Area[] doInBackground(String... params) {
	        try {
	            // Errors are caught and become a null result, shown to the user as a toast.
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
	    		// Row order matches array order, so the tap position indexes m_areas directly.
	    		m_areas = Arrays.asList(result);
	    		m_adapter = new SimpleAreaAdapter(ShowAllPositionsOnAreaActivity.this, m_areas);
	    		m_areaListView.setAdapter(m_adapter);
	    	}
	    	else
	    		Toast.makeText(ShowAllPositionsOnAreaActivity.this, getString(R.string.failed_to_retrieve_data), Toast.LENGTH_LONG).show();
	    }
	}
}
