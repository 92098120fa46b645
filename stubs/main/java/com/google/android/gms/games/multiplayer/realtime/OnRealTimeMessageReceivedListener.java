// Stand-in for Google Play services (games): the listener of room messages.
package com.google.android.gms.games.multiplayer.realtime;

public interface OnRealTimeMessageReceivedListener {
	void onRealTimeMessageReceived(RealTimeMessage message);
}
