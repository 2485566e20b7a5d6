/*
 * Receives tilt callbacks from GestureSensor, each with a speed of at least one.
 */
package com.lorrevo.gotolightsetup.tools;

public interface IGestureSensorHandler {

    void OnTheLeft(int speed);
    void OnTheRight(int speed);
}
