/*
 * Listens for connectivity broadcasts and reports the current network as a short string to a
 * NetworkStateListener. register and unregister add and remove the receiver on the stored context.
 * pause and resume remove and re-add it without changing the registered flag, and they act only
 * while registered. The paused flag lets unregister skip the platform call when pause has already
 * removed the receiver. Each broadcast calls getNetworkState, which reads the active network at
 * that moment.
 */
package com.fsn.cauly.blackdragoncore.devicemonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class BDNetworkMonitor extends BroadcastReceiver {
	private Context context;
	private NetworkStateListener listener;
	/**
	 * True from a successful register until unregister, including while paused.
	 */
	private boolean registered;
	private boolean paused;
	
	public BDNetworkMonitor(Context ctx, NetworkStateListener listener){
		this.context = ctx;
		this.listener = listener;
	}
	
	public boolean register(){
		if(this.registered)return false;
		this.context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		registered = true;
		return true;
	}
	
	public boolean unregister(){
		if(!this.registered)return false;
		if(!this.paused)this.context.unregisterReceiver(this);
		this.paused = false;
		registered = false;
		return true;
	}
	
    /**
     * Returns "offline" when there is no active network or it is DISCONNECTED. Returns "unknown"
     * for the UNKNOWN state or for a type other than mobile or wifi. Otherwise it returns "cell"
     * or "wifi", so a wifi network still CONNECTING already reports "wifi".
     */
    public String getNetworkState(){
        ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = conn.getActiveNetworkInfo();
        String result = "offline";
        if(network != null) {
	        switch (network.getState()) {
	        case DISCONNECTED:
	            break;
	        case UNKNOWN:
	            result = "unknown";
	            break;
	        default:
	            if (network.getType() == ConnectivityManager.TYPE_MOBILE)result = "cell";
	            else if (network.getType() == ConnectivityManager.TYPE_WIFI)result = "wifi";
	            else result = "unknown";
	        }
        }
        return result;
	}
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Every connectivity broadcast is forwarded, even when the resulting string is the same as
		// the last one.
		if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
			listener.onNetworkChanged(getNetworkState());
		}
		
	}
	
	public void pause(){
		if(this.registered && !this.paused){
			this.context.unregisterReceiver(this);
			this.paused = true;
		}
	}
	
	public void resume(){
		if(this.registered && this.paused){
			this.context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			this.paused = false;
		}
	}
	
}
