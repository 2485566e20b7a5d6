/*
 * Lists every position in the stockroom named by the "StockroomName" intent extra and lights a
 * tapped position in m_selectedColor. onCreate sets up a ConnectorAPI for that stockroom and
 * starts GetAllPositions, which fetches the positions in the background. Its onPostExecute fills
 * m_positions and the adapter, and the tap handler looks up the tapped row's Key by index. onPause
 * hides that one colour, which turns off everything this screen lit. The list view is found under
 * the areasListView id from this screen's layout.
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
import com.lorrevo.gotolightsetup.model.Position;
import com.lorrevo.gotolightsetup.views.SimplePositionAdapter;

import java.util.Arrays;
import java.util.List;

public class ShowAllPositionsActivity extends BarcodeActivity {
	
	private ListView m_positionsListView;
	private SimplePositionAdapter m_adapter;
	private ConnectorAPI m_connectorAPI;
	private List<Position> m_positions = null;
	/**
	 * Parsed with Color.parseColor both when showing and when hiding, so the hide in onPause uses
	 * exactly the colour that taps used.
	 */
	private String m_selectedColor = "#00FF00";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_show_all_positions);

		m_connectorAPI = new ConnectorAPI(this);
		m_connectorAPI.setCurrentStockroomName(getIntent().getStringExtra("StockroomName"));
		
		m_positionsListView = (ListView)findViewById(R.id.areasListView);
		new GetAllPositions().execute();

		Button closeButton = (Button)findViewById(R.id.btnClose);
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				ShowAllPositionsActivity.this.finish();
			}
		});
		
		m_positionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Taps made before loading finishes, or whose index is out of range, are ignored.
				if (m_positions == null || m_positions.size() <= position)
					return;

				// The position is identified to the connector only by its Key; each tap starts
				// another show, and nothing here hides the earlier ones.
				m_connectorAPI.StartTask_Show(ShowAllPositionsActivity.this, m_positions.get(position).Key, Color.parseColor(m_selectedColor), true, false, true);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Hides by colour, not by key, so every position lit from this list goes dark in one call.
		m_connectorAPI.StartTask_HideColor(Color.parseColor(m_selectedColor), true);
	}
	
	@Override
	public void OnBarcode(String barcode) {

	}

	class GetAllPositions extends AsyncTask<String, Void, Position[]> {
	    private Exception exception;

	    protected Position[] doInBackground(String... params) {
	        try {
	            // On failure the exception is swallowed and null is returned, which onPostExecute
	            // turns into a toast.
	            return m_connectorAPI.GetAllPositions();
	        } catch (Exception e) {
	            exception = e;
	        }
	        
	        return null;
	    }

	    protected void onPostExecute(Position[] result) 
	    {
	    	if (result != null)
	    	{
	    		// The list keeps the array order, so row index N maps to result[N] in the tap
	    		// handler.
	    		m_positions = Arrays.asList(result);
	    		m_adapter = new SimplePositionAdapter(ShowAllPositionsActivity.this, m_positions);
	    		m_positionsListView.setAdapter(m_adapter);
	    	}
	    	else
	    		Toast.makeText(ShowAllPositionsActivity.this, getString(R.string.failed_to_retrieve_data), Toast.LENGTH_LONG).show();
	    }
	}
}
