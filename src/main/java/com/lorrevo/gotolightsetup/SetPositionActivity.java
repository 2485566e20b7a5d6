/*
 * Lets a user tie typed or scanned keys to pixel positions on lighting areas reached through
 * ConnectorAPI. Areas load in the background at start, the first becomes selected, and a drop-down
 * view is built for choosing the others. Buttons, the seek bar, barcodes and left/right gestures
 * all move one shared m_position cursor, and each change is shown in green on the area. Save, load
 * and delete run as progress-dialog tasks whose completion updates m_position, m_selectedArea and
 * the key field. The m_manualProgress flag lets code move the slider without the listener sending
 * its own show request.
 */
package com.lorrevo.gotolightsetup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.lorrevo.gotolightsetup.barcodetools.BarcodeActivity;
import com.lorrevo.gotolightsetup.connector.ConnectorAPI;
import com.lorrevo.gotolightsetup.model.Area;
import com.lorrevo.gotolightsetup.model.Position;
import com.lorrevo.gotolightsetup.tools.AsyncTaskWithProgressDialog;
import com.lorrevo.gotolightsetup.tools.GestureSensor;
import com.lorrevo.gotolightsetup.tools.IGestureSensorHandler;
import com.lorrevo.gotolightsetup.views.MultipleDropDownsView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

/**
 * Takes area picks from the drop-down view and step counts from the gesture sensor, and sends both
 * into the same cursor moves the buttons use.
 */
public class SetPositionActivity extends BarcodeActivity implements MultipleDropDownsView.IAreaHandler, IGestureSensorHandler
{

    private ConnectorAPI m_connectorAPI;

    private MultipleDropDownsView m_spinners = null;
    private CheckBox m_overwriteCheckBox = null; 
    private CheckBox m_autoSaveCheckBox = null; 
    
    private Area m_selectedArea;

    /**
     * The cursor being edited. Its Pixel, Width, Key and AreaID are set here before any show, save
     * or delete call. LoadPosition swaps in the loaded object outright.
     */
    private Position m_position = new Position();
  
    private EditText m_positionKeyText;

    private SeekBar m_sk;

    private LinearLayout m_spinnerLayout;

    private TextToSpeech m_tts;

    /**
     * Filled only when RetrieveAreas succeeds. Until then, barcode-to-area and ID lookups find
     * nothing.
     */
    private ArrayList<Area> m_areas = new ArrayList<Area>();
    /**
     * True while code sets the slider itself, so onProgressChanged returns without touching Pixel
     * or the lights.
     */
    private boolean m_manualProgress = false;
    private GestureSensor m_gestureSensor;
    
    @Override
    protected void onPause()
    {
    	super.onPause();
        if(m_gestureSensor!=null)
        	m_gestureSensor.Stop();
    	// Leaving the foreground stops gesture input and clears the green marking. onResume
    	// restarts gestures but does not redraw the marking.
    	if(m_selectedArea!=null)
    		m_connectorAPI.StartTask_HideColorOnArea(m_selectedArea,Color.GREEN,true);
    }

    @Override
    protected void onDestroy()
    {
    	super.onDestroy();
    	// Releases the speech engine created in onCreate.
    	m_tts.shutdown();
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
        if(m_gestureSensor!=null)
        	m_gestureSensor.Start();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_position);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        m_gestureSensor = new GestureSensor(this,this);
        m_spinnerLayout = (LinearLayout) findViewById(R.id.linearSpinner);
        m_overwriteCheckBox = (CheckBox)findViewById(R.id.checkboxOverwritePosition);
        // Both options start checked, so by default a scan saves at once with overwrite set.
        m_overwriteCheckBox.setChecked(true);
        m_autoSaveCheckBox = (CheckBox)findViewById(R.id.checkboxAutoSaveWhenScanning);
        m_autoSaveCheckBox.setChecked(true);
        
        m_connectorAPI = new ConnectorAPI(this);
        // The stockroom name comes from the launching intent's "StockroomName" extra.
        m_connectorAPI.setCurrentStockroomName(getIntent().getStringExtra("StockroomName"));
        
        // A position starts one pixel wide, and the width-minus button never lets it drop below 1.
        m_position.Width = 1;
        m_positionKeyText = (EditText) findViewById(R.id.txtPositionKey);
        m_sk = (SeekBar) findViewById(R.id.seekBar);

        Button button = (Button) findViewById(R.id.btnClose);
        button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                finish();
            }
        });
        button = (Button) findViewById(R.id.btnSave);
        button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	// There is nothing to save into until an area is selected.
            	if(m_selectedArea==null)
            		return;
            	m_position.Key = m_positionKeyText.getText().toString();
            	m_position.AreaID = m_selectedArea.AreaID;
            	
            	// With overwrite off, existing entries for the key are fetched first so the user
            	// can be asked. In this branch LoadAskSavePosition always receives false, and
            	// SavePosition below always receives true.
            	if(!m_overwriteCheckBox.isChecked())
            	{
            		new LoadAskSavePosition(SetPositionActivity.this,m_overwriteCheckBox.isChecked())
            		.execute(m_position);
            	}
            	else
            	{
            		new SavePosition(SetPositionActivity.this,m_overwriteCheckBox.isChecked())
            		.execute(m_position);
            	}
            }
        });
        button = (Button) findViewById(R.id.btnLoad);
        button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {                
            	new LoadPosition(SetPositionActivity.this).execute(m_positionKeyText.getText().toString());
            }
        });
        button = (Button) findViewById(R.id.btnDelete);
        button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	// Delete takes the key from the text field but keeps the current AreaID, pixel and
            	// width in the object it sends.
            	m_position.Key = m_positionKeyText.getText().toString();
            	new RemovePosition(SetPositionActivity.this).execute(m_position);
                
            }
        });
        button = (Button) findViewById(R.id.buttonPosMinus);
        button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                PositionMinus(1);
            }
        });
        button = (Button) findViewById(R.id.buttonPosPlus);
        button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                PositionPlus(1);
            }
        });
        button = (Button) findViewById(R.id.buttonWidthPlus);
        button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	if(m_selectedArea==null)
            		return;
            	
            	// Width has no upper bound here, and the new width is shown right away.
            	m_position.Width++;
            	m_connectorAPI.StartTask_ShowOnArea(m_position,Color.GREEN,false,false,true);
            	
            }
        });
        button = (Button) findViewById(R.id.buttonWidthMinus);
        button.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	if(m_selectedArea==null)
            		return;
            	
            	m_position.Width--;
            	if(m_position.Width<1)
            		m_position.Width=1;	
                m_connectorAPI.StartTask_ShowOnArea(m_position,Color.GREEN,false,false,true);
            }
        });

        m_sk.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            	// Releasing the slider sends one more show with the last flag true, after the drag
            	// updates that passed false.
            	m_connectorAPI.StartTask_ShowOnArea(m_position,Color.GREEN,false,false,true);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
               
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser)
            {
            	// Skips changes made by code under the flag, so Pixel is not overwritten and no
            	// second show request is sent.
            	if(m_manualProgress)
            		return;
            	m_position.Pixel = value;
            	m_connectorAPI.StartTask_ShowOnArea(m_position,Color.GREEN,false,false,false);
            }
        });

        m_tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener()
        {

            @Override
            public void onInit(int status)
            {
                // The language is set only when initialisation did not report ERROR.
                if (status != TextToSpeech.ERROR)
                {
                    m_tts.setLanguage(Locale.FRENCH);
                }
            }
        });

       
        // Runs after every view is bound, because its completion builds the drop-downs and sizes
        // the slider.
        new RetrieveAreas(this).execute("");
        
    }
    
    private void PositionMinus(int qty)
    {
    	if(m_selectedArea==null)
    		return;
    	// Clamped at 0. For example, Pixel 2 minus 5 gives 0.
    	m_position.Pixel-=qty;
    	if(m_position.Pixel<0)
    		m_position.Pixel=0;
        m_connectorAPI.StartTask_ShowOnArea(m_position,Color.GREEN,false,false,true);
        // Moves the slider under the flag so the listener does not repeat the show request.
        manualUpdateSlidebar();
    }

    /**
     * Moves the cursor right by qty pixels, capped at the last pixel of m_selectedArea. For
     * example, with 60 pixels at Pixel 58, a move of 5 lands on 59.
     */
    private void PositionPlus(int qty)
    {
    	if(m_selectedArea==null)
    		return;
    	m_position.Pixel+=qty;
    	if(m_position.Pixel>m_selectedArea.NumberOfPixels-1)
    		m_position.Pixel=Math.max(0, m_selectedArea.NumberOfPixels-1);
        m_connectorAPI.StartTask_ShowOnArea(m_position,Color.GREEN,false,false,true);
        manualUpdateSlidebar();
    }
    
    /**
     * Resets the cursor to pixel 0, width 1 on the new area. Unlike OnAreaSelected, it touches
     * neither the slider nor the lights.
     */
    private void updateSelectedGroup(Area area)
    {
    	m_selectedArea = area;
    	if(m_selectedArea == null)
    		return;
    	m_position.AreaID = m_selectedArea.AreaID;
    	m_position.Pixel = 0;
    	m_position.Width = 1;
    }
    
    /**
     * Wraps setProgress in the flag so that moving the slider from code does not feed back through
     * onProgressChanged.
     */
    private void manualUpdateSlidebar()
    {
    	m_manualProgress = true;
    	m_sk.setProgress(m_position.Pixel);
    	m_manualProgress = false;
    }
    /**
     * A barcode that matches an area label selects that area. Any other barcode is treated as a
     * position key: it is saved at the current cursor when auto-save is on and an area is selected,
     * otherwise it is put in the key field and looked up.
     */
    @Override
    public void OnBarcode(String barcode)
    {
    	Area area = getAreaByName(barcode);
    	
    	// Area matching needs the drop-down view, which exists only once areas have loaded.
    	// Without it, even an area label is treated as a key.
    	if(area!=null && m_spinners != null)
    		m_spinners.setSelectedArea(area);
    	else
    	{
    		
    		if(m_autoSaveCheckBox.isChecked() && m_selectedArea!=null)
    		{
            	// The key is trimmed before saving, the same as on the lookup path below.
            	m_position.Key = barcode.trim();
            	m_position.AreaID = m_selectedArea.AreaID;
            	
            	if(!m_overwriteCheckBox.isChecked())
            	{
            		new LoadAskSavePosition(SetPositionActivity.this,m_overwriteCheckBox.isChecked())
            		.execute(m_position);
            	}
            	else
            	{
            		new SavePosition(SetPositionActivity.this,m_overwriteCheckBox.isChecked())
            		.execute(m_position);
            	}
    		}
    		else
    		{
	    		m_positionKeyText.setText(barcode.trim());
			    new LoadPosition(SetPositionActivity.this).execute(barcode.trim());
    		}
    	}
    }
    /**
     * Linear search that returns the first area whose Label equals the barcode exactly
     * (case-sensitive), or null.
     */
    private Area getAreaByName(String barcode)
    {
    	for (Area area: m_areas)
    	{
    		if(area.Label.equals(barcode))
    		{
    			return area;
    		}
    	}
    	return null;
    }
    @Override
    public void OnAreaSelected(Area area)
    {
    	
        // The cursor pixel is kept from the previous area when it fits the new one, and the slider
        // is rescaled to the new one.
        m_selectedArea = area;
        m_position.AreaID = m_selectedArea.AreaID;
        try
        {
            // The slider is disabled for an area with no pixels.
            m_sk.setEnabled(m_selectedArea.NumberOfPixels > 0);
            // Lowering the max can clamp the progress and fire the listener. The flag stops that
            // from overwriting Pixel and sending a show request.
            m_manualProgress = true;
            m_sk.setMax(m_selectedArea.NumberOfPixels-1);
            m_manualProgress = false;
            // Runs outside the flag, so the listener also fires here when the value actually
            // changes. A pixel past the new area's end becomes the slider's clamped value.
            m_sk.setProgress(m_position.Pixel);
            // Reads back the clamped value. For example, switching to a 60-pixel area with Pixel
            // 75 leaves Pixel at 59.
            m_position.Pixel = m_sk.getProgress();
            m_connectorAPI.StartTask_ShowOnArea(m_position,Color.GREEN,false,false,true);
        }
        catch (Exception e)
        {
            Log.e("SetPositionActivity", "Error while dealing with OnAreaSelected", e);
        }
    }

    @Override
    public void OnTheRight(int steps)
    {
        // Gesture steps move the cursor exactly like the plus and minus buttons, with the same
        // clamping.
        PositionPlus(steps);    
    }

    @Override
    public void OnTheLeft(int steps)
    {
        PositionMinus(steps);
    }

    /**
     * Linear search by AreaID. It returns null when the ID is not among the loaded areas.
     */
    private Area GetAreaByID(int areaID)
    {
        for (Area area : m_areas)
        {
            if (area.AreaID == areaID)
                return area;
        }
        return null;
    }
    
    /**
     * Deletes m_position remotely. On success it speaks the OK phrase and clears the key. On false
     * or an exception it shows a toast.
     */
    class RemovePosition extends AsyncTaskWithProgressDialog<Position, Void, Boolean>
    {
        private Exception exception;

        public RemovePosition(Context context)
        {
            super(context, getString(R.string.removing), getString(R.string.wait_while_removing));
        }


        protected Boolean doInBackground(Position... args)
        {
            try
            {
                // Any exception turns into false, so the post step handles it like a refused
                // removal.
                return m_connectorAPI.removePosition(args[0]);
            }
            catch (Exception e)
            {
                exception = e;
                return false;
            }
        }


        @Override
        protected void onCustomPostExecute(Boolean ok)
        {
            if (!ok)
            {
                Toast.makeText(SetPositionActivity.this, getString(R.string.failed_to_save_data), Toast.LENGTH_LONG).show();
                return;
            }

            // QUEUE_FLUSH drops any speech still pending.
            m_tts.speak(getString(R.string.tts_ok), TextToSpeech.QUEUE_FLUSH, null);
            
            m_position.Key ="";
            m_positionKeyText.setText(m_position.Key);

        }
    }
    
    /**
     * Saves m_position remotely with the overwrite flag chosen by the caller. Success is confirmed
     * by voice and clears the key field.
     */
    class SavePosition extends AsyncTaskWithProgressDialog<Position, Void, Boolean>
    {

        private Exception exception;
        private boolean m_overwritePosition = true;
        
        private SavePosition(Context context, boolean overwritePosition)
        {
            super(context, getString(R.string.saving), getString(R.string.wait_while_saving));
            this.m_overwritePosition = overwritePosition;
        }


        protected Boolean doInBackground(Position... posit)
        {
            try
            {
                // Any exception turns into false, which the post step reports with a toast.
                return m_connectorAPI.setPosition(posit[0],m_overwritePosition);
            }
            catch (Exception e)
            {
                exception = e;
                return false;
            }
        }


        @Override
        protected void onCustomPostExecute(Boolean ok)
        {
            if (!ok)
            {
                Toast.makeText(SetPositionActivity.this, getString(R.string.failed_to_save_data), Toast.LENGTH_LONG).show();
                return;
            }

            m_tts.speak(getString(R.string.tts_ok), TextToSpeech.QUEUE_FLUSH, null);
            
            // Clears the key so the next scan or typed entry starts empty. Area, pixel and width
            // stay as they were.
            m_position.Key ="";
            m_positionKeyText.setText(m_position.Key);

        }
    }

    /**
     * Looks up positions by key. A null result means the call failed, an empty array means the key
     * is unknown, and otherwise only the first match is shown.
     */
    class LoadPosition extends AsyncTaskWithProgressDialog<String, Void, Position[]>
    {

        private Exception exception;

        private LoadPosition(Context context)
        {
            super(context, getString(R.string.loading), getString(R.string.wait_while_loading));
        }


        protected Position[] doInBackground(String... key)
        {
            try
            {
            	return m_connectorAPI.GetPositions(key[0]);
            }
            catch (Exception e)
            {
                exception = e;
                return null;
            }
        }


        @Override
        protected void onCustomPostExecute(Position[] positions)
        {
            if (positions == null)
            {
                // Only the model key is cleared. The text field keeps what was typed.
                m_position.Key = "";
                Toast.makeText(SetPositionActivity.this, getString(R.string.failed_to_retrieve_data), Toast.LENGTH_LONG).show();
                return;
            }
            if (positions.length == 0)
            {
                m_position.Key = "";
                Toast.makeText(SetPositionActivity.this, getString(R.string.unknown_position_key), Toast.LENGTH_LONG).show();
                return;
            }
            try
            {
                // Replaces the cursor object, so pixel, width and area now come from the loaded
                // entry.
                m_position = positions[0];
                m_selectedArea = GetAreaByID(positions[0].AreaID);
                
                m_spinners.setSelectedArea(m_selectedArea);
                m_sk.setEnabled(m_selectedArea.NumberOfPixels > 0);
                // Shrinking the max under the flag keeps the listener from writing a clamped value
                // into the freshly loaded Pixel.
                m_manualProgress=true;
                m_sk.setMax(m_selectedArea.NumberOfPixels-1);
                m_manualProgress=false;
                // Outside the flag, so a changed value fires the listener, which writes that same
                // value back into Pixel and shows it.
                m_sk.setProgress(m_position.Pixel);
                m_connectorAPI.StartTask_ShowOnArea(m_position,Color.GREEN,false,false,true);
            }
            catch (Exception e)
            {
                Log.e("SetPositionActivity", "Error while displaying the position", e);
            }
        }
    }

    class RetrieveAreas extends AsyncTaskWithProgressDialog<String, Void, Area[]>
    {

        private Exception exception;

        /**
         * Loads the area list. Success builds the drop-downs and selects the first area, and
         * failure closes the screen.
         */
        private RetrieveAreas(Context context)
        {
            super(context, getString(R.string.loading), getString(R.string.wait_while_loading));
        }


        /**
         * The string argument is never read.
         */
        protected Area[] doInBackground(String... notused)
        {
            try
            {
                return m_connectorAPI.GetAreas();
            }
            catch (Exception e)
            {
                exception = e;
                return null;
            }
        }


        @Override
        protected void onCustomPostExecute(Area[] areasArray)
        {
            if (areasArray != null)
            {
                // Kept as a list for the name and ID lookups.
                m_areas = new ArrayList<Area>(Arrays.asList(areasArray));

                // The activity is passed as handler, so picks in the view come back to
                // OnAreaSelected.
                m_spinners = new MultipleDropDownsView(SetPositionActivity.this, areasArray, SetPositionActivity.this);
                m_spinnerLayout.addView(m_spinners);

                // select default area
                if (areasArray.length > 0)
                {
                    // For example, a first area of 60 pixels gets Pixel 0, width 1 and a slider
                    // range of 0 to 59.
                    updateSelectedGroup(areasArray[0]);
                    m_sk.setMax(m_selectedArea.NumberOfPixels-1);
                    m_sk.setEnabled(m_selectedArea.NumberOfPixels > 0);
                }
                else
                    m_sk.setEnabled(false);
                m_connectorAPI.StartTask_ShowOnArea(m_position,Color.GREEN,false,false,true);
                if(m_selectedArea!=null && m_selectedArea.NumberOfPixels>0)
                	m_connectorAPI.StartTask_ShowOnArea(m_position,Color.GREEN,false,false,true);
            }
            else
            {
                Toast.makeText(SetPositionActivity.this, getString(R.string.failed_to_retrieve_entities), Toast.LENGTH_LONG).show();
                // The screen cannot work without areas, so it closes.
                finish();
            }
        }
    }

    /**
     * Fetches existing entries for the key before saving. It saves directly when there are none
     * and asks the user when some exist.
     */
    class LoadAskSavePosition extends AsyncTaskWithProgressDialog<Position, Void, Position[]>
    {

        private Exception exception;
        private boolean m_overwritePosition;
        
        private LoadAskSavePosition(Context context, boolean overwritePosition)
        {
            super(context, getString(R.string.loading), getString(R.string.wait_while_loading));
            this.m_overwritePosition = overwritePosition;
        }


        protected Position[] doInBackground(Position... args)
        {
            try
            {
            	// The lookup uses the key of the position passed in.
            	return m_connectorAPI.GetPositions(args[0].Key);
            }
            catch (Exception e)
            {
                exception = e;
                return null;
            }
        }


        @Override
        protected void onCustomPostExecute(Position[] positions)
        {
            if (positions == null)
            {
                // The lookup failed, so nothing is saved.
                Toast.makeText(SetPositionActivity.this, getString(R.string.failed_to_save_data), Toast.LENGTH_LONG).show();
            }
            else
            {
                // With no existing entry, it saves using the flag given at construction.
                if (positions.length == 0)
                {
                	// simply save the position
                	new SavePosition(SetPositionActivity.this,m_overwritePosition).execute(m_position);
                }
                else
                {
                	// positions already exist for this key
                	// ask whether to add a new one
                	m_tts.speak(getString(R.string.tts_do_you_want_to_add_an_additional_position), TextToSpeech.QUEUE_FLUSH, null);
        
	                // Yes saves with overwrite false (adding an entry), and No saves with
	                // overwrite true. Any other button does nothing.
	                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener()
	                {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which)
	                    {
	                        switch (which)
	                        {
	                        case DialogInterface.BUTTON_POSITIVE:
	
		                    		// Saves m_position as it stands when the button is pressed,
		                    		// not as it was when the lookup began.
		                    		new SavePosition(SetPositionActivity.this,false).execute(m_position);
	                            
	                            break;
	
	                        case DialogInterface.BUTTON_NEGATIVE:
	                            //No button clicked
		                    		new SavePosition(SetPositionActivity.this,true).execute(m_position);
	                            break;
	                        }
	                    }
	                };
	
	                // Each existing area label is followed by a comma, for example "A,B,".
	                StringBuilder sb = new StringBuilder();
	                for (Position position: positions)
	                {
	                	sb.append(position.AreaLabel+",");
	                }
	
	                AlertDialog.Builder builder = new AlertDialog.Builder(SetPositionActivity.this);
	                builder.setMessage(getString(R.string.do_you_want_to_add_a_position_in_addition_to) + " " +sb.toString()).setPositiveButton(R.string.yes, dialogClickListener)
	                   .setNegativeButton(R.string.no, dialogClickListener).show();
	            }
			}
        }
    }

}
