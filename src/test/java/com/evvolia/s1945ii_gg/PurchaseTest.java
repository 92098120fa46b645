/*
 * Tests the in-app purchase path through IabHelper's billing layer, configured by system
 * properties: a catalogue file path and a bill-log URL. reset clears both properties and
 * PaidPurchases after each test, so one test's catalogue or paid purchase does not carry into the
 * next. purchaseCalls collects the engine's purchase callbacks after draining the main looper. The
 * restore test runs a local HTTP server to capture the bill-log body and reads the analytics hit
 * from ShadowLog.
 */
package com.evvolia.s1945ii_gg;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.evvolia.google.IabHelper;
import com.evvolia.google.PaidPurchases;
import com.evvolia.util.BillLog;
import com.sun.net.httpserver.HttpServer;

import host.Engine;
import host.GameHost;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	@After
	public void reset() {
		System.clearProperty(IabHelper.SETTING_CATALOGUE);
		System.clearProperty(BillLog.SETTING_URL);
		PaidPurchases.clear();
	}

	/**
	 * The prefix also matches nativePurchasePrice and nativePurchaseError; clearing afterwards
	 * means each call returns only what happened since the previous one.
	 */
	private static List<String> purchaseCalls() {
		GameHost.idle();
		List<String> calls = Engine.calls("Striker1945II.nativePurchase");
		Engine.clear();
		return calls;
	}

	/**
	 * The text is written as UTF-8 to a temporary file deleted at JVM exit, and the property
	 * points billing at that path.
	 */
	private static void catalogue(String text) throws Exception {
		File file = File.createTempFile("catalogue", ".txt");
		file.deleteOnExit();
		Files.write(file.toPath(), text.getBytes(UTF_8));
		System.setProperty(IabHelper.SETTING_CATALOGUE, file.getPath());
	}

	@Test
	public void pricesReachTheEngineWithTheWonSign() {
		GameHost.launch();
		Striker1945II.JniPurchaseInit();
		List<String> calls = purchaseCalls();
		// Init sends 13 prices; each price is formatted with the won sign U+FFE6 and thousands
		// separators, for example 2,200 for s22r.
		assertEquals(13, calls.size());
		assertEquals("Striker1945II.nativePurchasePrice(\"s22r\", \"\uFFE62,200\")", calls.get(0));
		assertEquals("Striker1945II.nativePurchasePrice(\"s90rr\", \"\uFFE69,900\")", calls.get(12));
	}

	@Test
	public void aBuyGoesThroughBillingAndEndsUnpaidWithNothingGranted() {
		GameHost.launch();
		Striker1945II.JniPurchase("s55r");
		// The first buy sets billing up and the second launches the flow at once; both end unpaid
		// with nativePurchaseError(1) and nothing granted.
		assertEquals(Arrays.asList("Striker1945II.nativePurchaseError(1)"), purchaseCalls());
		// set up already: the second buy launches the purchase flow at once
		Striker1945II.JniPurchase("s55r");
		assertEquals(Arrays.asList("Striker1945II.nativePurchaseError(1)"), purchaseCalls());
	}

	@Test
	public void restoreConsumesAPaidPurchaseGrantsItLogsTheSaleAndSendsTheEcommerceHit() throws Exception {
		BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		// Port 0 lets the OS pick a free port, which is read back to build the bill URL; the
		// handler queues each request body and replies 200 with no body (length -1).
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			received.add(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			System.setProperty(BillLog.SETTING_URL, "http://127.0.0.1:" + server.getAddress().getPort() + "/bill");
			Striker1945II act = GameHost.launch();
			// the device has no phone number: the log names the account instead
			shadowOf(AccountManager.get(act)).addAccount(new Account("pilot@example.com", "com.google"));
			Striker1945II.JniPurchaseInit();
			// Discards the price callbacks from init so the restore's calls are counted alone.
			purchaseCalls();
			// A paid, unconsumed purchase of s55r with order id GPA.1234 is what the restore
			// finds.
			PaidPurchases.add("GPA.1234", "s55r");

			Striker1945II.JniPurchaseAgain();
			assertEquals(Arrays.asList("Striker1945II.nativePurchase(\"s55r\")"), purchaseCalls());
			// Waits up to ten seconds for the server to receive the log; a timeout returns null
			// and fails the assertion that follows.
			String log = received.poll(10, TimeUnit.SECONDS);
			// The account name is URL-encoded, so the @ becomes %40.
			assertEquals("device=pilot%40example.com&game=1168&product=s55r&price=5500&market=5&test=0&package=com.evvolia.s1945ii_gg", log);
			List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("GoogleAnalytics");
			String hit = hits.get(hits.size() - 1).msg;
			// The amounts agree with one another: item price 5000 plus tax 500 gives the total of
			// 5500, the same price the bill log sends.
			for (String param : new String[] {"&cu=KRW", "&pa=purchase", "&ti=GPA.1234", "&tr=5500.0", "&tt=500.0", "&pr1va=s55r", "&pr1pr=5000.0", "&pr1qt=550"})
				assertTrue(hit, hit.contains(param));

			// consumed: nothing is left to restore
			Striker1945II.JniPurchaseAgain();
			// The purchase was consumed by the first restore, so the second one reports
			// nativePurchaseError(0).
			assertEquals(Arrays.asList("Striker1945II.nativePurchaseError(0)"), purchaseCalls());
		} finally {
			// Stopping in finally releases the port even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void aFailedPurchaseSetupOrQueryReachesTheEngineAsAnError() throws Exception {
		GameHost.launch();
		// A catalogue path that does not exist makes billing setup fail, reported as error 1.
		System.setProperty(IabHelper.SETTING_CATALOGUE, new File("no-such-catalogue.txt").getAbsolutePath());
		Striker1945II.JniPurchase("s22r");
		assertEquals(Arrays.asList("Striker1945II.nativePurchaseError(1)"), purchaseCalls());

		// A catalogue listing only s22r lets setup pass, but init's price query then ends in
		// nativePurchaseError(6).
		catalogue("s22r\n");
		Striker1945II.JniPurchaseInit();
		assertEquals(Arrays.asList("Striker1945II.nativePurchaseError(6)"), purchaseCalls());
	}
}
