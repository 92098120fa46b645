/*
 * Reads the accelerometer and magnetic field sensors and turns them into three optional outputs
 * for a RotationListener: compass azimuth, raw accelerometer samples and shake detection. Each
 * output has its own enable and disable pair. All three share one accelerometer registration,
 * tracked by sensorsBound, so disabling one output keeps the accelerometer while another still
 * needs it. Shake moves that registration to the faster GAME rate; the other outputs use NORMAL.
 * onSensorChanged stores the latest values, computes the azimuth when a fresh pair of readings is
 * present, then feeds accelerometer samples to the raw and shake paths.
 */
package com.fsn.cauly.blackdragoncore.devicemonitor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.List;

public class RotationSensorMonitor implements SensorEventListener{
	private Context context;
	private SensorManager sensorManager;
	private Sensor accelSensor;
	private Sensor magneticSensor;
	
	/**
	 * True while the accelerometer is registered with this listener, whichever outputs need it.
	 */
	private boolean sensorsBound = false;
	private boolean orientationEnabled = false;
	private boolean rawEnabled = false;
	private boolean shakeEnabled = false;
	
	private float[] magneticValues = new float[3];
	private boolean hasMagnetic = false;
	
	private float[] accelValues = new float[3];
	/**
	 * Holds the previous accelerometer array by reference; each new sample is a fresh clone, so
	 * the two never alias.
	 */
	private float[] prevAccelValues = new float[3];
	private boolean hasAccel = false;
	
	/**
	 * getOrientation fills azimuth, pitch and roll in radians; only index 0 is read here.
	 */
	private float orientationAngles[];
	
	private RotationListener listener;
	
	//shake
	private long lastShakeTime;
	/**
	 * Time of the last onShake callback, which keeps shakes more than 100 ms apart.
	 */
	private long lastShakeEvent;
	/**
	 * Over-threshold samples counted since the last shake; reset after more than 2000 ms without
	 * one.
	 */
	private int shakeCount;
	/**
	 * Time of the last sample used for shake speed; samples within 100 ms of it are skipped.
	 */
	private long lastSampleTime;
	
	/**
	 * Reused buffer passed to onAccelerometer. It is overwritten on every sample, so a listener
	 * that keeps it sees later values.
	 */
	private float[] accelSnapshot;
	
	/**
	 * Takes the first sensor of each type; a missing type leaves its field null. Without a
	 * SensorManager every enable method returns false.
	 */
	public RotationSensorMonitor(Context ctx, RotationListener listener){
		this.context = ctx;
		this.listener = listener;
		this.sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
		if(this.sensorManager != null){
	
			List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
			if(sensors.size()>0){
				this.magneticSensor = sensors.get(0);
			}
			sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
			if(sensors.size()>0){
				this.accelSensor = sensors.get(0);
			}
		}
		this.orientationAngles = new float[3];
		this.orientationAngles[2] = this.orientationAngles[1] = this.orientationAngles[0] = 0;
		
		this.accelSnapshot = new float[3];
		this.accelSnapshot[2] = this.accelSnapshot[1] = this.accelSnapshot[0] = 0;

	}
	
	/**
	 * Registers the magnetic sensor first. If raw or shake already has the accelerometer bound, it
	 * is reused at its current rate. Otherwise the accelerometer is registered too, and if that
	 * fails the magnetic registration is undone so nothing stays half registered.
	 */
	public boolean enableOrientation(){
		if(this.orientationEnabled)return false;
		if (this.sensorManager == null)return false;
		
		if(!this.sensorManager.registerListener(this, this.magneticSensor, SensorManager.SENSOR_DELAY_NORMAL))return false;
		if(this.sensorsBound){
			this.orientationEnabled = true;
			return true;
		}
		if(!this.sensorManager.registerListener(this, this.accelSensor, SensorManager.SENSOR_DELAY_NORMAL)){
			this.sensorManager.unregisterListener(this, this.magneticSensor);
			return false;
		}
		this.sensorsBound = true;
		this.orientationEnabled = true;
		return true;
	}
	
	/**
	 * Keeps the accelerometer bound while raw or shake still uses it.
	 */
	public boolean disableOrientation(){
		if(!this.orientationEnabled)return false;
		if(this.sensorManager != null){
			this.sensorManager.unregisterListener(this, this.magneticSensor);
			this.orientationEnabled = false;
			if(!this.rawEnabled && !this.shakeEnabled){
				this.sensorManager.unregisterListener(this, this.accelSensor);
				this.sensorsBound = false;
			}
			return true;
		}
		return false;
	}
	
	public boolean enableRaw(){
		if(this.rawEnabled)return false;
		if(this.sensorManager == null)return false;
		
		// Reuses an existing accelerometer registration, which runs at GAME rate if shake is on.
		if(this.sensorsBound || this.sensorManager.registerListener(this, accelSensor, SensorManager.SENSOR_DELAY_NORMAL)){
			this.sensorsBound = true;
			this.rawEnabled = true;
			return true;
		}else{
			return false;
		}
	}
	
	public boolean disableRaw(){
		if(!this.rawEnabled)return false;
		if(this.sensorManager == null)return false;
		if(!this.shakeEnabled && !this.orientationEnabled){
			this.sensorManager.unregisterListener(this, this.accelSensor);
			this.sensorsBound = false;
		}
		this.rawEnabled = false;
		return true;
	}
	
	public boolean enableShake(){
		if(this.shakeEnabled)return false;
		if(this.sensorManager == null)return false;
		// Re-registers the accelerometer at GAME rate even if it is already bound. If that fails
		// the accelerometer is left unregistered, so raw is switched off and the bound flag is
		// cleared.
		if(this.sensorsBound){
			this.sensorManager.unregisterListener(this, this.accelSensor);
		}
		if(this.sensorManager.registerListener(this, this.accelSensor, SensorManager.SENSOR_DELAY_GAME)){
			this.sensorsBound = true;
			this.shakeEnabled = true;
			return true;
		}else{
			this.rawEnabled = false;
			this.sensorsBound = false;
			return false;
		}
	}
	
	public boolean disableShake(){
		if(!this.shakeEnabled)return false;
		if(this.sensorManager == null)return false;
		// Drops the GAME rate. If raw or orientation still needs the accelerometer it is registered
		// again at NORMAL rate, and raw is turned off if that fails; otherwise it stays unbound.
		this.sensorManager.unregisterListener(this, this.accelSensor);
		if(this.rawEnabled || this.orientationEnabled){
			if(!this.sensorManager.registerListener(this, this.accelSensor, SensorManager.SENSOR_DELAY_NORMAL)){
				this.rawEnabled = false;
				this.sensorsBound = false;
			}
		}else{
			this.sensorsBound = false;
		}
		this.shakeEnabled = false;
		
		return true;
	}
	
	/**
	 * Unregisters every sensor but leaves all flags set, so enable calls keep returning false
	 * until the matching disable runs.
	 */
	public void stopAll(){
		if(this.sensorManager == null)return;
		if(this.sensorsBound || this.orientationEnabled){
			this.sensorManager.unregisterListener(this);
		}
	}
	
	/**
	 * Converts radians to whole degrees and wraps the result into 0..359. For example, -0.5 rad
	 * truncates to -28, which becomes 332. Returns -1 when orientation is off.
	 */
	public int getAzimuthDegrees(){
		if(!this.orientationEnabled){
			return -1;
		}
		int result = (int) (this.orientationAngles[0] * (180/Math.PI));
		while(result < 0)result += 360;
		while(result >= 360)result -= 360;
		return result;
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		switch(event.sensor.getType()){
		case Sensor.TYPE_ACCELEROMETER:
			this.prevAccelValues = this.accelValues;
			this.accelValues = event.values.clone();
			this.hasAccel = true;
			break;
		case Sensor.TYPE_MAGNETIC_FIELD:
			this.magneticValues = event.values.clone();
			this.hasMagnetic = true;
			break;
		}
		
		
		// Both flags are cleared after use, so each azimuth comes from a magnetic and an
		// accelerometer reading that both arrived since the last computation.
		if(this.orientationEnabled && this.hasMagnetic && this.hasAccel){
			this.hasMagnetic = false;
			this.hasAccel = false;
			float[] R = new float[9];
			float[] I  = new float[9];
	
			// getRotationMatrix builds R from the gravity and geomagnetic vectors, and
			// getOrientation turns R into angles in orientationAngles.
			SensorManager.getRotationMatrix(R, I, this.accelValues, this.magneticValues);
			SensorManager.getOrientation(R, this.orientationAngles);
			if(this.listener != null){
				this.listener.onAzimuthChanged(this.getAzimuthDegrees());
			}
		}
		
		if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER){
			long timestamp = System.currentTimeMillis();
			if(this.rawEnabled){
				
				this.accelSnapshot[0] = this.accelValues[0];
				this.accelSnapshot[1] = this.accelValues[1];
				this.accelSnapshot[2] = this.accelValues[2];
				if(this.listener != null){
					this.listener.onAccelerometer(this.accelSnapshot);
				}
			}
			
			if(this.shakeEnabled){
				// The count resets when no over-threshold sample has occurred for more than 2000
				// ms.
				long timeDiff = timestamp - this.lastShakeTime;
				if(timeDiff > 2000){
					this.shakeCount = 0;
				}
				
				timeDiff = timestamp - this.lastSampleTime;
				if(timeDiff > 100){
					
					// Change in the summed axes per millisecond, scaled by 10000. For example,
					// sums moving by 7.2 over 120 ms give 600, which counts, while 6.0 over 120 ms
					// gives exactly 500, which does not.
					float speed = (this.accelValues[0] + this.accelValues[1] + this.accelValues[2] - this.prevAccelValues[0] - this.prevAccelValues[1] - this.prevAccelValues[2]) / timeDiff * 10000;
					if(Math.abs(speed) > 500){
						this.shakeCount++;
						// The second counted sample within the window fires onShake. If the
						// previous shake was within 100 ms, the count keeps growing until that gap
						// has passed.
						if(this.shakeCount >= 2){
							timeDiff = timestamp - this.lastShakeEvent;
							if(timeDiff > 100){
								this.lastShakeEvent = timestamp;
								this.shakeCount = 0;
								if(this.listener != null){
									this.listener.onShake();
								}
							}
						}
						this.lastShakeTime = timestamp;
					}
					this.lastSampleTime = timestamp;
				}
			}
		}
		
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Unregisters without changing any flag, so resumeSensors can restore the same setup.
	 */
	public void pauseSensors() {
		if(this.sensorManager == null)return;
		if(this.orientationEnabled){
			this.sensorManager.unregisterListener(this, this.magneticSensor);
		}
		if(this.sensorsBound){
			this.sensorManager.unregisterListener(this, this.accelSensor);
		}
	}

	/**
	 * The register results are ignored here, so the flags stay set even if a sensor fails to come
	 * back.
	 */
	public void resumeSensors() {
		if(this.sensorManager == null)return;
		if(this.orientationEnabled){
			this.sensorManager.registerListener(this, this.magneticSensor, SensorManager.SENSOR_DELAY_NORMAL);
		}
		if(this.sensorsBound){
			if(this.shakeEnabled){
				this.sensorManager.registerListener(this, this.accelSensor, SensorManager.SENSOR_DELAY_GAME);
				
			}else{
				this.sensorManager.registerListener(this, this.accelSensor, SensorManager.SENSOR_DELAY_NORMAL);
			}
		}
	}
	
	
	
}
