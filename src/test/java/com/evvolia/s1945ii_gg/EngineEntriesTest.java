/*
 * Calls the engine entries of Striker1945II that read the device, show UI or report time, and
 * checks their effect either on Robolectric's shadows or as the callbacks the engine receives, as
 * recorded by host.Engine. Telephony, storage, clock and settings values are set through the
 * shadows before an entry runs. The two UTC tests use a local UDP server: host.SntpServer, which
 * answers with the time, or a bare socket that sends a refusal.
 */
package com.evvolia.s1945ii_gg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Toast;

import host.Engine;
import host.GameHost;
import host.SntpServer;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

/** The engine's entries that report the device, show something, or keep time. */
@RunWith(RobolectricTestRunner.class)
public class EngineEntriesTest {
	/**
	 * Clearing first and idling after means the list holds exactly the calls made by this entry,
	 * including those it posts to the main thread.
	 */
	private static List<String> run(Runnable entry) {
		Engine.clear();
		entry.run();
		GameHost.idle();
		return Engine.calls();
	}

	/**
	 * Shadow of the activity's telephony service, used to set the country, device id and phone
	 * type.
	 */
	private static ShadowTelephonyManager phone(Context c) {
		return shadowOf((TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE));
	}

	@Test
	public void actStartSendsCountryDeviceIdAndTheRootFolderWhenStorageIsMounted() {
		Striker1945II act = GameHost.launch();
		phone(act).setNetworkCountryIso("kr");
		phone(act).setDeviceId("356938035643809");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The expected root folder is the external storage directory plus "/strikers/1945_2/"; the
		// entry also creates it, as checked below.
		String folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/strikers/1945_2/";
		// With "kr" as the network country, the country code sent is 450; the three calls come in
		// this order.
		assertEquals(Arrays.asList("Striker1945II.nativeCountryCode(450)", "Striker1945II.nativeDeviceId(\"356938035643809\")",
				"Striker1945II.nativeRootFolder(\"" + folder + "\")"), run(Striker1945II::JniActStart));
		assertTrue(new File(folder).isDirectory());

		// Another country, no device id (ANDROID_ID instead), storage removed: no root folder.
		phone(act).setNetworkCountryIso("us");
		// A null device id makes the entry fall back to Settings.Secure.ANDROID_ID, which is set
		// next.
		phone(act).setDeviceId(null);
		Settings.Secure.putString(act.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// "us" gives country code 0, and with storage removed the root folder call is left out.
		assertEquals(Arrays.asList("Striker1945II.nativeCountryCode(0)", "Striker1945II.nativeDeviceId(\"9774d56d682e549c\")"),
				run(Striker1945II::JniActStart));
	}

	@Test
	public void iso3166CodeIsTheSimsElseTheNetworksButNoneOnCdma() {
		Striker1945II act = GameHost.launch();
		// The SIM value is upper case but the engine gets it in lower case, and it wins over the
		// network's.
		phone(act).setSimCountryIso("KR");
		phone(act).setNetworkCountryIso("jp");
		assertEquals(Collections.singletonList("Striker1945II.nativeISO3166Code(\"kr\")"), run(Striker1945II::JniGetISO3166Code));
		// An empty SIM country falls back to the network country.
		phone(act).setSimCountryIso("");
		assertEquals(Collections.singletonList("Striker1945II.nativeISO3166Code(\"jp\")"), run(Striker1945II::JniGetISO3166Code));
		// On a CDMA phone no code is sent at all, even with a network country set.
		phone(act).setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
		assertEquals(Collections.emptyList(), run(Striker1945II::JniGetISO3166Code));
	}

	@Test
	public void loadingDialogShowsThenHides() {
		GameHost.launch();
		Striker1945II.JniShowLoading();
		GameHost.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Shown as a ProgressDialog; the same dialog object is the one JniHideLoading must hide.
		assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
		Striker1945II.JniHideLoading();
		GameHost.idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void screenStaysOnThenNot() {
		Striker1945II act = GameHost.launch();
		Striker1945II.JniKeepScreenOn();
		GameHost.idle();
		// Reads the window's layout flags directly instead of any view state.
		assertTrue((act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		Striker1945II.JniStopScreenOn();
		GameHost.idle();
		assertEquals(0, act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void toastIsLongAtTheBottom() {
		GameHost.launch();
		Striker1945II.JniToastMessage("Stage 3 clear");
		GameHost.idle();
		Toast toast = ShadowToast.getLatestToast();
		assertEquals("Stage 3 clear", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, toast.getDuration());
		assertEquals(Gravity.BOTTOM, toast.getGravity());
		// The entry shows a long toast at the bottom with a y offset of 100.
		assertEquals(100, toast.getYOffset());
	}

	@Test
	public void asyncUtcAsksTheSntpServerAndSendsItsSeconds() throws Exception {
		GameHost.launch();
		Engine.clear();
		// Port 0 lets the server take any free port; host() gives the address the entry is told to
		// ask.
		try (SntpServer server = new SntpServer(0)) {
			// Whole seconds before the request, so the reported time must fall between this value
			// and the time read after the reply.
			long before = System.currentTimeMillis() / 1000;
			Striker1945II.JniGetAsyncUTC(server.host());
			GameHost.idle();
			// Waits up to 5000 ms, since the reply arrives on another thread.
			assertTrue(Engine.await("Striker1945II.nativeReceiveUTC(", 5000));
			String call = Engine.calls("Striker1945II.nativeReceiveUTC(").get(0);
			// The number between the parentheses of the recorded call.
			long seconds = Long.parseLong(call.substring(call.indexOf('(') + 1, call.length() - 1));
			assertTrue(seconds >= before && seconds <= System.currentTimeMillis() / 1000);
		}
	}

	@Test
	public void asyncUtcSendsNothingWhenTheServerRefuses() throws Exception {
		GameHost.launch();
		Engine.clear();
		try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			// A timeout, so receive fails instead of hanging if the entry never sends its 48-byte
			// query.
			server.setSoTimeout(5000);
			Striker1945II.JniGetAsyncUTC("127.0.0.1:" + server.getLocalPort());
			GameHost.idle();
			DatagramPacket query = new DatagramPacket(new byte[48], 48);
			server.receive(query);
			byte[] refusal = new byte[48];
			refusal[0] = 0x1C; // mode 4 (server), stratum 0, no transmit time
			server.send(new DatagramPacket(refusal, 48, query.getSocketAddress()));
			// Waits 1000 ms and expects no call: a refusal yields no time for the engine.
			assertFalse(Engine.await("Striker1945II.nativeReceiveUTC(", 1000));
		}
	}

	@Test
	public void uptimeIsSecondsSinceBoot() {
		Striker1945II act = GameHost.launch();
		// Moves Robolectric's clock forward 125 s, so the uptime must be at least that much.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(125));
		assertEquals(SystemClock.elapsedRealtime() / 1000, act.JniGetSystemUptime());
		assertTrue(act.JniGetSystemUptime() >= 125);
	}

	@Test
	public void gameMusicIsMutedWhileAPhoneCallRings() {
		Striker1945II act = GameHost.launch();
		AudioManager am = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);
		for (String state : new String[] {TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE}) {
			act.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
			GameHost.idle();
			// The state is the failure message; ringing and off-hook must mute the music stream,
			// and idle must unmute it.
			assertEquals(state, !state.equals(TelephonyManager.EXTRA_STATE_IDLE), am.isStreamMute(AudioManager.STREAM_MUSIC));
		}
	}
}
