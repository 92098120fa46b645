// README example (Device monitors): drives the com.fsn.cauly.blackdragoncore monitors under Robolectric, which stands in for the device.
package com.fsn.cauly.blackdragoncore.devicemonitor;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;

/**
 * Example: drives the device monitors under Robolectric (the device) and prints what their listeners receive.
 * mvn -B -q test -Dtest=MonitorsExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.fsn.cauly.blackdragoncore")
public class MonitorsExample {
	@Test
	public void run() {
		Context ctx = RuntimeEnvironment.getApplication();

		BDNetworkMonitor network = new BDNetworkMonitor(ctx, state -> System.out.println("network: " + state));
		BDOrientationMonitor orientation = new BDOrientationMonitor(ctx, degree -> System.out.println("orientation: " + degree));
		network.register();
		orientation.register();
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		ctx.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
		shadowOf(Looper.getMainLooper()).idle();
		network.unregister();
		orientation.unregister();

		ShadowSensorManager sensors = shadowOf((SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE));
		Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		sensors.addSensor(accel);
		sensors.addSensor(magnetic);
		RotationSensorMonitor monitor = new RotationSensorMonitor(ctx, new RotationListener() {
			public void onAccelerometer(float[] values) { System.out.println("raw: " + Arrays.toString(values)); }
			public void onShake() { System.out.println("shake"); }
			public void onAzimuthChanged(int azimuth) { System.out.println("azimuth: " + azimuth); }
		});
		monitor.enableOrientation();
		monitor.enableRaw();
		monitor.enableShake();
		// Lying flat with magnetic north to the right: the top of the device points west.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[] {20, 0, -40}).build());
		// Then a shake: the reading jumps by 9 and back, 120 ms apart.
		int[] ms = {1000, 120, 120};
		for (int i = 0; i < 3; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(ms[i]));
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] {i == 1 ? 9 : 0, 0, 9.8f}).build());
		}
		monitor.stopAll();
	}
}
