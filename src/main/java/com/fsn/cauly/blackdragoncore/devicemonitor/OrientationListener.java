/*
 * Callback receiving the new display rotation: 0, 90, 180 or 270 degrees.
 */
package com.fsn.cauly.blackdragoncore.devicemonitor;

public interface OrientationListener {
	public void onOrientationChanged(int degree);
}
