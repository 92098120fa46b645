/*
 * Robolectric tests of the rotation monitor, with this class as its listener recording raw
 * readings, shakes and azimuths in got. Events are fed through the shadow SensorManager. The tests
 * check that each enabled part gets its sensors, that disabling one part keeps the accelerometer
 * while another still uses it, and that disabling the last part removes the monitor's listener.
 */
package com.fsn.cauly.blackdragoncore.devicemonitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

// The monitor's package is instrumented so that its System.currentTimeMillis() follows Robolectric's clock.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.fsn.cauly.blackdragoncore")
public class RotationSensorMonitorTest implements RotationListener {
	private final List<Object> got = new ArrayList<>();
	private final ShadowSensorManager sensors;
	private final Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	private final Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
	private final RotationSensorMonitor monitor;

	public RotationSensorMonitorTest() {
		Context ctx = RuntimeEnvironment.getApplication();
		sensors = shadowOf((SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE));
		// Both sensors are added before the monitor is built, so the manager has them whenever the
		// monitor looks them up.
		sensors.addSensor(accel);
		sensors.addSensor(magnetic);
		monitor = new RotationSensorMonitor(ctx, this);
	}

	/**
	 * A copy, so later changes to the event's array cannot alter what was recorded.
	 */
	@Override public void onAccelerometer(float[] values) { got.add(values.clone()); }
	@Override public void onShake() { got.add("shake"); }
	@Override public void onAzimuthChanged(int azimuth) { got.add(azimuth); }

	private void feed(Sensor sensor, float... values) {
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
	}

	/** Feeds each accelerometer sum after its step of ms (Robolectric's clock starts near 0). */
	private void shake(long... stepsAndSums) {
		for (int i = 0; i < stepsAndSums.length; i += 2) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(stepsAndSums[i]));
			feed(accel, stepsAndSums[i + 1], 0, 0);
		}
	}

	@Test
	public void azimuthComesFromAccelerometerAndMagnetometer() {
		assertEquals(-1, monitor.getAzimuthDegrees());
		assertTrue(monitor.enableOrientation());
		assertFalse(monitor.enableOrientation());
		feed(accel, 0, 0, 9.8f);
		feed(magnetic, 20, 0, -40);
		feed(magnetic, 0, 20, -40);
		feed(accel, 0, 0, 9.8f);
		// The first accelerometer reading has no field to pair with. With the device flat, a field
		// along +x puts north to the right (270) and one along +y puts north at the top (0). The
		// last reading leaves the azimuth at 0, which is not reported again.
		assertEquals(List.of(270, 0), got);
		assertTrue(monitor.disableOrientation());
		// Disabling returns the azimuth to the -1 it had before enabling.
		assertEquals(-1, monitor.getAzimuthDegrees());
		assertFalse(sensors.hasListener(monitor));
	}

	@Test
	public void rawReadingsFollowEnableAndDisable() {
		assertTrue(monitor.enableRaw());
		feed(accel, 1, 2, 3);
		assertTrue(monitor.disableRaw());
		feed(accel, 4, 5, 6);
		assertEquals(1, got.size());
		assertArrayEquals(new float[] {1, 2, 3}, (float[]) got.get(0), 0);
		assertFalse(sensors.hasListener(monitor));
	}

	@Test
	public void disablingRawOrShakeKeepsTheAccelerometerForOrientation() {
		monitor.enableOrientation();
		monitor.enableRaw();
		monitor.disableRaw();
		// Raw is off, yet the accelerometer stays registered because orientation still needs it.
		assertTrue(sensors.hasListener(monitor, accel));
		monitor.enableShake();
		monitor.disableShake();
		assertTrue(sensors.hasListener(monitor, accel));
		feed(magnetic, 0, 20, -40);
		feed(accel, 0, 0, 9.8f);
		// Only the azimuth is recorded, since raw and shake are both off.
		assertEquals(List.of(0), got);
	}

	@Test
	public void twoStrongSamplesWithinTwoSecondsShake() {
		assertTrue(monitor.enableShake());
		// Sums of 0, 7 and 0, fed at about 1000, 1120 and 1240 ms, give exactly one shake.
		shake(1000, 0, 120, 7, 120, 0);
		assertEquals(List.of("shake"), got);
		assertTrue(monitor.disableShake());
		// The same pattern after disableShake adds nothing.
		shake(120, 7, 120, 0);
		assertEquals(List.of("shake"), got);
		assertFalse(sensors.hasListener(monitor));
		// Raw enabled after shake registers the accelerometer again.
		assertTrue(monitor.enableRaw());
		feed(accel, 1, 2, 3);
		assertEquals(2, got.size());
	}
}
