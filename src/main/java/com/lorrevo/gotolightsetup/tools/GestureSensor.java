/*
 * Turns sideways tilt from the orientation sensor into left or right callbacks with a speed,
 * delivered to an IGestureSensorHandler. Start listens only when the set-position gesture setting
 * is on, and it reads that setting at each call; Stop unregisters unconditionally. Callbacks are
 * throttled to one per 300 ms, and tilt within 20 degrees of level is ignored.
 */
package com.lorrevo.gotolightsetup.tools;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.lorrevo.gotolightsetup.settings.Settings;

public class GestureSensor implements SensorEventListener {
    /**
     * Time of the last callback in ms; starting at zero lets the first tilted event fire at once.
     */
    private long lastUpdate = 0;
    private IGestureSensorHandler m_handler;
    private SensorManager senSensorManager;
    private Sensor senOrientation;
    private Settings m_settings = null;


    public GestureSensor(Context context, IGestureSensorHandler handler) {
        m_handler = handler;
        senSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        senOrientation = senSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        m_settings = new Settings(context);
    }

    public void Start(){
        if(m_settings.GetSetPositionGesture())
            senSensorManager.registerListener(this, senOrientation, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void Stop(){
        senSensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (sensorEvent.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            // The third orientation value is the roll in degrees; positive roll calls OnTheLeft
            // and negative roll calls OnTheRight.
            float roll = sensorEvent.values[2];

            long curTime = System.currentTimeMillis();

            if(Math.abs(roll) > 20){
                if ((curTime - lastUpdate) > 300) {
                    lastUpdate = curTime;
                    // Speed counts whole twenties of tilt: a roll of 45 gives 2 and OnTheLeft, and
                    // a roll of -25 gives 1 and OnTheRight.
                    int speed = (int) (Math.abs(roll) / 20);

                    if(m_handler != null){
                        if(roll > 0)
                            m_handler.OnTheLeft(speed);
                        else
                            m_handler.OnTheRight(speed);
                    }
                }
            }

        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
        //Do nothing
    }
}
