/*
 * Callback receiving "offline", "unknown", "cell" or "wifi" from BDNetworkMonitor.
 */
package com.fsn.cauly.blackdragoncore.devicemonitor;

public interface NetworkStateListener{
	public void onNetworkChanged(String state);
}
