/*
 * Robolectric tests of the network and orientation monitors. Each monitor reports to a listener
 * that appends to got. Each test changes the shadowed connectivity or display state, sends the
 * matching broadcast, and checks which reports arrive under register, unregister, pause and
 * resume.
 */
package com.fsn.cauly.blackdragoncore.devicemonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.os.Looper;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceMonitorsTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a new instance for each test method, so this list starts empty in every test.
	 */
	private final List<Object> got = new ArrayList<>();

	private void broadcast(String action) {
		ctx.sendBroadcast(new Intent(action));
		// Broadcasts are delivered on the main looper, so idling it runs the receivers before the
		// caller's next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void network(NetworkInfo info) {
		// The intent carries no extras, so the monitor must read the active network from
		// ConnectivityManager; null means there is no network.
		shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
		broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
	}

	private static NetworkInfo info(int type, State state) {
		// Detailed state is CONNECTED in every case, so the reports below follow only the type and
		// state arguments.
		return ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, type, 0, true, state);
	}

	@Test
	public void networkChangesAreReportedByKind() {
		BDNetworkMonitor monitor = new BDNetworkMonitor(ctx, got::add);
		assertTrue(monitor.register());
		assertFalse(monitor.register());
		network(null);
		network(info(ConnectivityManager.TYPE_WIFI, State.DISCONNECTED));
		network(info(ConnectivityManager.TYPE_MOBILE, State.CONNECTED));
		network(info(ConnectivityManager.TYPE_WIFI, State.CONNECTED));
		network(info(ConnectivityManager.TYPE_WIFI, State.UNKNOWN));
		network(info(ConnectivityManager.TYPE_ETHERNET, State.CONNECTED));
		// Repeats are still reported, as offline twice shows. A disconnected wifi counts as
		// offline, and both a wifi of unknown state and a connected ethernet count as unknown.
		assertEquals(List.of("offline", "offline", "cell", "wifi", "unknown", "unknown"), got);
		assertTrue(monitor.unregister());
		network(null);
		assertEquals(6, got.size());
	}

	@Test
	public void rotationIsReportedOnlyWhenItChanges() {
		BDOrientationMonitor monitor = new BDOrientationMonitor(ctx, got::add);
		monitor.register();
		// At rotation 0 this broadcast reports nothing, and the second 90 below is dropped the
		// same way.
		broadcast(Intent.ACTION_CONFIGURATION_CHANGED);
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		broadcast(Intent.ACTION_CONFIGURATION_CHANGED);
		broadcast(Intent.ACTION_CONFIGURATION_CHANGED);
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
		broadcast(Intent.ACTION_CONFIGURATION_CHANGED);
		assertEquals(List.of(90, 270), got);
	}

	@Test
	public void pauseAndResumeTwiceKeepOneReceiver() {
		BDNetworkMonitor network = new BDNetworkMonitor(ctx, got::add);
		BDOrientationMonitor orientation = new BDOrientationMonitor(ctx, got::add);
		network.register();
		orientation.register();
		network.pause();
		network.pause();
		orientation.pause();
		orientation.pause();
		network(null);
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_180);
		broadcast(Intent.ACTION_CONFIGURATION_CHANGED);
		assertEquals(List.of(), got);
		network.resume();
		network.resume();
		orientation.resume();
		orientation.resume();
		network(null);
		broadcast(Intent.ACTION_CONFIGURATION_CHANGED);
		// Two resumes still give one report per broadcast, so there is a single receiver. The 180
		// that was set while paused counts as a change now.
		assertEquals(List.of("offline", 180), got);
		network.pause();
		orientation.pause();
		// Unregister succeeds after pause, so pausing keeps the registration.
		assertTrue(network.unregister());
		assertTrue(orientation.unregister());
	}
}
