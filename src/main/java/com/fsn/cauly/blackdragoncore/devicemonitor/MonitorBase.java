/*
 * Holds activation flags for a monitor, with pause and resume as empty hooks.
 */
package com.fsn.cauly.blackdragoncore.devicemonitor;

import android.content.Context;

public class MonitorBase {
	private Context context;
	
	private boolean deactivated;
	private boolean active;
			
	public MonitorBase(Context ctx){
		this.deactivated = false;
		this.active = false;
		this.context = ctx;
		
	}
	
	public boolean isActive(){
		return this.active;
	}
	
	/**
	 * Always marks the monitor deactivated. Returns true and clears active only if it was active.
	 */
	public boolean deactivate(){
		this.deactivated = true;
		if(this.active == false)return false;
		this.active = false;
		return true;
	}
	
	public boolean isDeactivated(){
		return this.deactivated;
	}
	
	public void pause(){};
	public void resume(){};
}
