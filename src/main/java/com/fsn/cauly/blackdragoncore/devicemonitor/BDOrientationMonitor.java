/*
 * Watches configuration-change broadcasts and tells an OrientationListener when the display
 * rotation, in degrees, differs from the last value seen. The baseline rotation is read in the
 * constructor, so the first callback comes only after a real rotation. register, unregister, pause
 * and resume use the same registered and paused flags. pause and resume act only while registered,
 * and unregister skips the platform call if pause has already removed the receiver.
 */
package com.fsn.cauly.blackdragoncore.devicemonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public class BDOrientationMonitor extends BroadcastReceiver{
	private Context context;
	/**
	 * Rotation last reported, in degrees; it starts as the rotation at construction time.
	 */
	private int lastRotation;
	private boolean registered;
	private boolean paused;
	private OrientationListener listener;
	
	public BDOrientationMonitor(Context ctx, OrientationListener listener){
		this.context = ctx;
		this.lastRotation = this.getRotationDegrees();
		this.listener = listener;
		this.registered = false;
	}
	
	public boolean register(){
		if(this.registered)return false;
		this.context.registerReceiver(this, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
		this.registered = true;
		return true;
	}
	
	public boolean unregister(){
		if(!this.registered)return false;
		if(!this.paused)this.context.unregisterReceiver(this);
		this.paused = false;
		this.registered = false;
		return true;
	}
	
	/**
	 * Maps the display's rotation constant to degrees, so ROTATION_90 gives 90. Any value outside
	 * the four constants yields 0.
	 */
	public int getRotationDegrees(){
		WindowManager wm = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int rotation = display.getOrientation();
		int result = 0;
		switch(rotation){
		case Surface.ROTATION_0:
			result = 0;
			break;
		case Surface.ROTATION_90:
			result = 90;
			break;
		case Surface.ROTATION_180:
			result = 180;
			break;
		case Surface.ROTATION_270:
			result = 270;
			break;
			
		}
		return result;
		
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
        	int newRotation = this.getRotationDegrees();
        	
        	// Configuration changes that leave the rotation the same produce no callback.
        	boolean rotationChanged = (newRotation != this.lastRotation);
        	
        	if(rotationChanged){
        		this.lastRotation = newRotation;
        		
        		this.listener.onOrientationChanged(this.lastRotation);
        	}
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
			this.context.registerReceiver(this, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
			this.paused = false;
		}
	}

	
}
