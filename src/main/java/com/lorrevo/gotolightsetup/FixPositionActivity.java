/*
 * Lets the user pick an area and then a pixel span inside it for the position key passed in the
 * intent, lighting that span in white through ConnectorAPI as it moves, and then saves it.
 * onCreate wires the views and starts RetrieveAreas, whose result builds the dropdowns, selects
 * the first area and then chains LoadPosition to show any stored position for the key. Buttons,
 * the seek bar, swipe gestures, dropdown choices and scanned barcodes all edit the shared
 * m_position and m_selectedArea. Save goes straight to SavePosition when overwrite is checked;
 * otherwise LoadAskSavePosition first looks for existing positions and asks. m_manualProgress
 * marks seek bar changes made by code so the bar's listener ignores them.
 */
package com.lorrevo.gotolightsetup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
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

public class FixPositionActivity extends BarcodeActivity implements MultipleDropDownsView.IAreaHandler, IGestureSensorHandler {

    private GestureSensor m_gestureSensor;
    /**
     * Replaced in onCreate by the intent's "PositionKey" extra, and LoadPosition looks it up once
     * the areas have loaded.
     */
    private String _positionKey = "";

    private ConnectorAPI m_connectorAPI;
    private LinearLayout m_spinnerLayout;
    private MultipleDropDownsView m_spinners = null;
    private CheckBox m_overwriteCheckBox = null;

    private TextView m_positionKeyText;
    private TextToSpeech m_tts;

    /**
     * The one object every ShowOnArea call and save sends. LoadPosition replaces it wholesale with
     * the stored position, so keep no other reference to the old instance.
     */
    private Position m_position = new Position();
    private Area m_selectedArea;

    /**
     * Lookup list for barcode labels and area IDs. It stays empty until RetrieveAreas succeeds, so
     * a barcode scanned earlier matches nothing.
     */
    private ArrayList<Area> m_areas = new ArrayList<>();
    private SeekBar m_sk;
    /**
     * True only while code sets the seek bar itself, so onProgressChanged neither overwrites
     * m_position.Pixel nor sends a light update for that change.
     */
    private boolean m_manualProgress = false;

    @Override
    protected void onPause() {
        super.onPause();
        if (m_gestureSensor != null)
            m_gestureSensor.Stop();
        // Clears the white highlight on the current area while the screen is not in the
        // foreground. Nothing is sent before any area is selected.
        if (m_selectedArea != null)
            m_connectorAPI.StartTask_HideColorOnArea(m_selectedArea, Color.WHITE, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        m_tts.shutdown();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the sensor stopped in onPause, so swipes move the pixel only while the activity
        // is visible.
        if (m_gestureSensor != null) {
            m_gestureSensor.Start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fix_position);
        // Keeps the screen on while the user adjusts lights away from the device.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Setup gesture sensors
        m_gestureSensor = new GestureSensor(this, this);

        // Link the views
        m_spinnerLayout = (LinearLayout) findViewById(R.id.linearSpinner);
        m_overwriteCheckBox = (CheckBox) findViewById(R.id.checkboxOverwritePosition);
        // Checked by default, so Save calls SavePosition directly unless the user unticks it.
        m_overwriteCheckBox.setChecked(true);
        m_connectorAPI = new ConnectorAPI(this);
        final Intent intent = getIntent();
        // The stockroom must be set on the connector before RetrieveAreas and the later calls run.
        m_connectorAPI.setCurrentStockroomName(intent.getStringExtra("StockroomName"));
        // A span starts one pixel wide; the width buttons never let it drop below 1.
        m_position.Width = 1;
        m_positionKeyText = (TextView) findViewById(R.id.txtPositionKey);
        m_sk = (SeekBar) findViewById(R.id.seekBar);

        final Button btnClose = (Button) findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final Button btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing can be saved until an area is known, since AreaID comes from it.
                if (m_selectedArea == null)
                    return;
                // Save the current position key
                m_position.Key = m_positionKeyText.getText().toString();
                // Save the area ID
                m_position.AreaID = m_selectedArea.AreaID;
                // If "overwrite" is not checked, we check if a position is already there
                if (m_overwriteCheckBox.isChecked() == false) {
                    // Only reached when overwrite is unchecked, so the flag passed here is always
                    // false.
                    new LoadAskSavePosition(FixPositionActivity.this, m_overwriteCheckBox.isChecked()).execute(m_position);
                } else {
                    new SavePosition(FixPositionActivity.this, m_overwriteCheckBox.isChecked()).execute(m_position);
                }
            }
        });

        final Button btnPositionMinus = (Button) findViewById(R.id.buttonPosMinus);
        btnPositionMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PositionMinus(1);
            }
        });

        final Button btnPositionPlus = (Button) findViewById(R.id.buttonPosPlus);
        btnPositionPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PositionPlus(1);
            }
        });

        final Button btnWidthPlus = (Button) findViewById(R.id.buttonWidthPlus);
        btnWidthPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_selectedArea == null)
                    return;
                // Width has no upper bound here; the span is sent as is.
                m_position.Width = m_position.Width + 1;
                m_connectorAPI.StartTask_ShowOnArea(m_position, Color.WHITE, false, false, true);
            }
        });

        final Button btnWidthMinus = (Button) findViewById(R.id.buttonWidthMinus);
        btnWidthMinus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_selectedArea == null)
                    return;
                // Floors at one pixel: width 1 minus 1 gives 0, which is reset to 1.
                m_position.Width = m_position.Width - 1;
                if(m_position.Width < 1)
                    m_position.Width=1;
                m_connectorAPI.StartTask_ShowOnArea(m_position, Color.WHITE, false, false, true);
            }
        });

        m_sk.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The last argument differs from onProgressChanged: false for each drag step, true
                // once the drag ends.
                m_connectorAPI.StartTask_ShowOnArea(m_position, Color.WHITE, false, false, true);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int value,
                                          boolean fromUser) {
                // Skips changes made by manualUpdateSlidebar and the area-loading code, which
                // already set the pixel.
                if (m_manualProgress)
                    return;
                // The bar value is the pixel index directly, 0 to NumberOfPixels - 1.
                m_position.Pixel = value;
                m_connectorAPI.StartTask_ShowOnArea(m_position, Color.WHITE, false, false, false);

            }

        });

        m_tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {

            @Override
            public void onInit(int status) {
                // French is set only when the engine starts without error; otherwise speak calls
                // use the engine's default state.
                if (status != TextToSpeech.ERROR) {
                    m_tts.setLanguage(Locale.FRENCH);
                }

            }
        });
        _positionKey = intent.getStringExtra("PositionKey");
        // The key field starts with the intent's key; the Save button later reads the key from
        // this field, not from _positionKey.
        m_positionKeyText.setText(_positionKey);
        // Areas must load first, because RetrieveAreas starts LoadPosition only after building the
        // dropdowns.
        new RetrieveAreas(FixPositionActivity.this).execute("");
    }

    /**
     * The step is 1 from the button or a gesture distance. Pixel floors at 0: pixel 2, step 5
     * gives -3, then 0. The bar is then moved to match without firing another update.
     */
    private void PositionMinus(int step) {
        if (m_selectedArea == null)
            return;
        m_position.Pixel = m_position.Pixel - step;
        if (m_position.Pixel < 0)
            m_position.Pixel = 0;
        m_connectorAPI.StartTask_ShowOnArea(m_position, Color.WHITE, false, false, true);
        manualUpdateSlidebar();
    }

    private void PositionPlus(int step) {
        if (m_selectedArea == null)
            return;
        // With 10 pixels, pixel 8 plus step 5 gives 13, clamped to 9. For an area with no pixels,
        // Math.max keeps the result at 0 instead of -1.
        m_position.Pixel = m_position.Pixel + step;
        // Clamped at the last pixel of the selected area.
        if (m_position.Pixel > m_selectedArea.NumberOfPixels - 1)
            m_position.Pixel = Math.max(0, m_selectedArea.NumberOfPixels - 1);

        m_connectorAPI.StartTask_ShowOnArea(m_position, Color.WHITE, false, false, true);
        manualUpdateSlidebar();
    }

    /**
     * Choosing a new area this way resets the span to its first pixel and a width of 1. A null
     * area only clears the selection and leaves m_position as it was.
     */
    private void updateSelectedGroup(Area group) {
        m_selectedArea = group;
        if (group == null)
            return;

        m_position.AreaID = m_selectedArea.AreaID;
        m_position.Pixel = 0;
        m_position.Width = 1;
    }

    /**
     * The flag wraps setProgress so the listener ignores the progress callback this call causes.
     */
    private void manualUpdateSlidebar() {
        m_manualProgress = true;
        m_sk.setProgress(m_position.Pixel);
        m_manualProgress = false;
    }

    /* Called by barcode detection activity */
    @Override
    public void OnBarcode(String barcode) {
        // The barcode must equal an area label exactly. Unknown codes, or scans made before the
        // dropdowns exist, are ignored.
        Area area = getAreaByName(barcode);
        if (area != null && m_spinners != null) {
            m_spinners.setSelectedArea(area);
        }
    }

    /**
     * Returns the first area whose label matches, or null if none does.
     */
    private Area getAreaByName(String name) {
        for (Area area : m_areas) {
            if (area.Label.equals(name)) {
                return area;
            }
        }
        return null;
    }

    /**
     * Unlike updateSelectedGroup, this keeps the current pixel and width and only clamps the pixel
     * to the new area's range.
     */
    @Override
    public void OnAreaSelected(Area area) {
        m_selectedArea = area;
        m_position.AreaID = m_selectedArea.AreaID;
        try {
            // The bar is disabled for an area with no pixels.
            m_sk.setEnabled(m_selectedArea.NumberOfPixels > 0);
            // The flag covers only setMax, whose clamping of progress must not move the pixel.
            // setProgress then runs unflagged, so onProgressChanged updates the pixel and sends a
            // drag-style update when the value changes.
            m_manualProgress = true;
            m_sk.setMax(m_selectedArea.NumberOfPixels - 1);
            m_manualProgress = false;
            m_sk.setProgress(m_position.Pixel);
            // A pixel past the new area's end becomes the bar's clamped value.
            m_position.Pixel = m_sk.getProgress();
            m_connectorAPI.StartTask_ShowOnArea(m_position, Color.WHITE, false, false, true);
        } catch (Exception e) {
            Log.e("SetPositionActivity", "Error while dealing with OnAreaSelected", e);
        }
    }

    /**
     * Swipe distances become pixel steps with the same clamping as the buttons.
     */
    @Override
    public void OnTheRight(int distance) {
        PositionPlus(distance);
    }

    @Override
    public void OnTheLeft(int distance) {
        PositionMinus(distance);
    }

    /**
     * Linear search by ID; returns null when no loaded area has that ID.
     */
    private Area GetAreaByID(int areaID) {
        for (int i = 0; i < m_areas.size(); ++i) {
            if (m_areas.get(i).AreaID == areaID) {
                return m_areas.get(i);
            }
        }
        return null;
    }

    /**
     * Loads every area in the background. A null result means the call failed, and the exception
     * is kept on the task.
     */
    class RetrieveAreas extends AsyncTaskWithProgressDialog<String, Void, Area[]> {
        private Exception exception;

        private RetrieveAreas(Context context) {
            super(context, getString(R.string.loading), getString(R.string.wait_while_loading));
        }

        @Override
        protected Area[] doInBackground(String... args) {
            try {
                return m_connectorAPI.GetAreas();
            } catch (Exception e) {
                exception = e;
                return null;
            }
        }

        @Override
        protected void onCustomPostExecute(Area... results) {
            if (results != null) {
                // Keeps a copy for barcode and ID lookups before building the dropdowns from the
                // same array.
                m_areas = new ArrayList<>(Arrays.asList(results));
                m_spinners = new MultipleDropDownsView(FixPositionActivity.this, results, FixPositionActivity.this);
                m_spinnerLayout.addView(m_spinners);
                if (results.length > 0) {
                    // Selects the first area by default. The max is the count minus 1, so bar
                    // values are pixel indexes.
                    updateSelectedGroup(results[0]);
                    m_sk.setMax(m_selectedArea.NumberOfPixels - 1);
                    m_sk.setEnabled(m_selectedArea.NumberOfPixels > 0);
                } else {
                    m_sk.setEnabled(false);
                }
                // Chained here so GetAreaByID can find the stored position's area.
                new LoadPosition(FixPositionActivity.this).execute(_positionKey);
            } else {
                Toast.makeText(FixPositionActivity.this, getString(R.string.failed_to_retrieve_entities), Toast.LENGTH_LONG).show();
                // The screen cannot work without areas, so it closes after the message.
                finish();
            }
        }
    }

    /**
     * Fetches the stored positions for the key in the background and shows the first one.
     */
    class LoadPosition extends AsyncTaskWithProgressDialog<String, Void, Position[]> {
        private Exception exception;

        private LoadPosition(Context context) {
            super(context, getString(R.string.loading), getString(R.string.wait_while_loading));
        }

        @Override
        protected Position[] doInBackground(String... args) {
            try {
                return m_connectorAPI.GetPositions(args[0]);
            } catch (Exception e) {
                exception = e;
                return null;
            }
        }

        @Override
        protected void onCustomPostExecute(Position... results) {
            // Failure and unknown key both clear the model's key. The text field keeps its text,
            // and Save reads the key from there.
            if (results == null) {
                m_position.Key = "";
                Toast.makeText(FixPositionActivity.this, getString(R.string.failed_to_retrieve_data), Toast.LENGTH_LONG).show();
            } else if (results.length == 0) {
                m_position.Key = "";
                Toast.makeText(FixPositionActivity.this, getString(R.string.unknown_position_key), Toast.LENGTH_LONG).show();
            } else {
                try {
                    // The stored pixel and width replace the defaults. If its area ID matches no
                    // loaded area, the null area makes the following calls throw, and the error is
                    // logged.
                    m_position = results[0];
                    m_selectedArea = GetAreaByID(results[0].AreaID);
                    m_spinners.setSelectedArea(m_selectedArea);
                    m_sk.setEnabled(m_selectedArea.NumberOfPixels > 0);
                    // Same flag pattern as OnAreaSelected, so setMax cannot clamp the loaded pixel
                    // before setProgress applies it.
                    m_manualProgress = true;
                    m_sk.setMax(m_selectedArea.NumberOfPixels - 1);
                    m_manualProgress = false;
                    m_sk.setProgress(m_position.Pixel);
                    m_connectorAPI.StartTask_ShowOnArea(m_position, Color.WHITE, false, false, true);
                } catch (Exception e) {
                    Log.e("SetPositionActivity", "Error while displaying the position", e);
                }
            }
        }
    }

    /**
     * Stores the position with the given overwrite flag, then removes the key from the positions
     * still to fix.
     */
    class SavePosition extends AsyncTaskWithProgressDialog<Position, Void, Boolean> {
        private Exception exception;
        private boolean m_overwritePosition = true;

        private SavePosition(Context context, boolean overwritePosition) {
            super(context, getString(R.string.saving), getString(R.string.wait_while_saving));
            m_overwritePosition = overwritePosition;
        }

        @Override
        protected Boolean doInBackground(Position... args) {
            try {
                // RemovePositionToFix runs only once setPosition has succeeded. The task reports
                // success only when both calls return true.
                boolean isSuccess = m_connectorAPI.setPosition(args[0], m_overwritePosition);
                // RemovePositionToFix runs only when setPosition returned true, because && stops
                // on a false isSuccess.
                boolean isRemoved = isSuccess && m_connectorAPI.RemovePositionToFix(args[0].Key);
                return isSuccess && isRemoved;
            } catch (Exception e) {
                exception = e;
                return false;
            }
        }

        @Override
        protected void onCustomPostExecute(Boolean result) {
            // False covers an exception and a false return from either connector call. The screen
            // stays open so the user can retry.
            if (!result) {
                Toast.makeText(FixPositionActivity.this, getString(R.string.failed_to_save_data), Toast.LENGTH_LONG).show();
            } else {
                m_tts.speak(getString(R.string.tts_ok), TextToSpeech.QUEUE_FLUSH, null);
                // Speaks the confirmation, then closes the screen.
                finish();
            }
        }
    }

    /**
     * Deletes the position through the connector. On success it clears the key in both the model
     * and the text field, and the screen stays open.
     */
    class RemovePosition extends AsyncTaskWithProgressDialog<Position, Void, Boolean> {
        private Exception exception;

        public RemovePosition(Context context) {
            super(context, getString(R.string.removing), getString(R.string.wait_while_removing));
        }

        @Override
        protected Boolean doInBackground(Position... args) {
            try {
                return m_connectorAPI.removePosition(args[0]);
            } catch (Exception e) {
                exception = e;
                return false;
            }
        }

        @Override
        protected void onCustomPostExecute(Boolean result) {
            if (!result) {
                Toast.makeText(FixPositionActivity.this, getString(R.string.failed_to_save_data), Toast.LENGTH_LONG).show();
            } else {
                m_tts.speak(getString(R.string.tts_ok), TextToSpeech.QUEUE_FLUSH, null);
                m_position.Key = "";
                m_positionKeyText.setText("");
            }
        }
    }

    /**
     * Checks whether the key already has positions before saving. If there are none, it saves
     * directly; otherwise it asks whether to add another position or replace the existing ones.
     */
    class LoadAskSavePosition extends AsyncTaskWithProgressDialog<Position, Void, Position[]> {
        private Exception exception;
        private boolean m_overwritePosition;

        private LoadAskSavePosition(Context context, boolean overwritePosition) {
            super(context, getString(R.string.loading), getString(R.string.wait_while_loading));
            m_overwritePosition = overwritePosition;
        }

        @Override
        protected Position[] doInBackground(Position... args) {
            try {
                return m_connectorAPI.GetPositions(args[0].Key);
            } catch (Exception e) {
                exception = e;
                return null;
            }
        }

        @Override
        protected void onCustomPostExecute(Position... results) {
            if (results == null) {
                Toast.makeText(FixPositionActivity.this, getString(R.string.failed_to_save_data), Toast.LENGTH_LONG).show();
            } else if (results.length == 0) {
                // Saves the shared m_position, the same object passed to execute, with the flag
                // given at creation.
                new SavePosition(FixPositionActivity.this, m_overwritePosition).execute(m_position);
            } else {
                m_tts.speak(getString(R.string.tts_do_you_want_to_add_an_additional_position), TextToSpeech.QUEUE_FLUSH, null);
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Yes adds a position alongside the existing ones (overwrite false);
                            // No replaces them (overwrite true). Dismissing the dialog saves
                            // nothing.
                            case DialogInterface.BUTTON_POSITIVE:
                                new SavePosition(FixPositionActivity.this, false).execute(m_position);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                new SavePosition(FixPositionActivity.this, true).execute(m_position);
                                break;
                        }
                    }
                };
                StringBuilder sb = new StringBuilder();
                for (Position r : results) {
                    // Joins the area labels with a trailing comma, for example "A1,B2,".
                    sb.append(r.AreaLabel + ",");
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(FixPositionActivity.this);
                builder.setMessage(getString(R.string.do_you_want_to_add_a_position_in_addition_to) + " " + sb.toString()).setPositiveButton(R.string.yes, dialogClickListener)
                        .setNegativeButton(R.string.no, dialogClickListener).show();
            }
        }
    }
}
