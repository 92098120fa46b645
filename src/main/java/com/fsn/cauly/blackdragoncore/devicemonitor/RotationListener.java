/*
 * Callbacks from RotationSensorMonitor for accelerometer samples, shakes and azimuth changes.
 */
package com.fsn.cauly.blackdragoncore.devicemonitor;

public interface RotationListener{
	public void onAccelerometer(float[] values);
	public void onShake();
	public void onAzimuthChanged(int azimuth);
}
