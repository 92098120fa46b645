/*
 * Tests Google Play sign-in and real-time multiplayer against GoogleSignIn and GamesServer, whose
 * static state (account, sign-out flag, peers, scores) lives across tests and is reset after each
 * one. Sign-in outcomes are read as nativeLeaveSignIn calls carrying the player id and a code. The
 * match tests use startMatch to join one peer, then exchange messages as little-endian int arrays:
 * the engine sends through handler code 1001, and the peer through GamesServer.send. Incoming
 * messages come from a polling thread that posts to the main looper, so awaitCall idles repeatedly
 * until the expected call arrives.
 */
package com.evvolia.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.evvolia.s1945ii_gg.Striker1945II;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.GamesServer;

import host.Engine;
import host.GameHost;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest {
	/**
	 * The id g1 appears in nativeLeaveSignIn and, as p_g1, in multiInitPlayer.
	 */
	private static final GoogleSignInAccount ME = new GoogleSignInAccount("g1", "me@example.com", "Me");
	/**
	 * Set by each test that opens a room, so reset knows to close it with code 1006.
	 */
	private boolean matchStarted = false;

	@After
	public void reset() throws InterruptedException {
		if (matchStarted) {
			// closeRoom stops the 500 ms polling thread; its last pass is consumed here.
			UtilActivity.handlerUtil.sendEmptyMessage(1006);
			// 600 ms is more than one polling interval, so the thread's final pass has posted
			// before the idle drains it; otherwise it could land in the next test.
			Thread.sleep(600);
			GameHost.idle();
		}
		// These fields are static and outlive the test, so they must be reset by hand.
		GoogleSignIn.account = null;
		GoogleSignIn.signedOut = false;
		GamesServer.reset();
	}

	@Test
	public void silentSignInReportsAccountAndPlayerUntilSignOut() {
		GoogleSignIn.account = ME;
		// buildActivity is used instead of GameHost.launch so Engine.clear runs before setup and
		// the calls made during start are kept.
		ActivityController<Striker1945II> c = Robolectric.buildActivity(Striker1945II.class);
		Engine.clear();
		Striker1945II act = c.setup().get();
		GameHost.idle();
		// Code 0 follows a silent sign-in, 1 follows the sign-in screen, and -1 with an empty id
		// is a failure.
		assertEquals(Arrays.asList("UtilActivity.nativeAccountName(\"me@example.com\")",
				"UtilActivity.nativeLeaveSignIn(\"g1\", 0)"), Engine.calls());
		assertTrue(act.getSignedIn());

		act.signOutGooglePlay();
		GameHost.idle();
		assertFalse(act.getSignedIn());
		Engine.clear();
		// Resuming signs in silently again; after a sign-out that attempt fails with ("", -1).
		c.pause().resume();
		GameHost.idle();
		assertEquals(Arrays.asList("UtilActivity.nativeLeaveSignIn(\"\", -1)"), Engine.calls());
	}

	@Test
	public void canceledSignInScreenReportsFailure() {
		Striker1945II act = GameHost.launch();
		Engine.clear();
		act.signInGooglePlay();
		IntentForResult screen = shadowOf(act).getNextStartedActivityForResult();
		// 9001 is the request code of the sign-in screen.
		assertEquals(9001, screen.requestCode);
		shadowOf(act).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
		GameHost.idle();
		assertEquals(Arrays.asList("UtilActivity.nativeLeaveSignIn(\"\", -1)"), Engine.calls());
		assertFalse(act.getSignedIn());
	}

	@Test
	public void scoreAskedBeforeSignInIsReplayedAfterIt() {
		Striker1945II act = GameHost.launch();
		// The account is set only after launch, so launch's silent sign-in already failed; the
		// score request therefore opens the sign-in screen and submits nothing yet.
		GoogleSignIn.account = ME;
		Engine.clear();
		NativeUtils.submitScore("board", 1234);
		assertTrue(GamesServer.scores.isEmpty());
		IntentForResult screen = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(9001, screen.requestCode);

		shadowOf(act).receiveResult(screen.intent, Activity.RESULT_OK, new Intent());
		GameHost.idle();
		// After the screen returns OK, the held score is submitted, its leaderboard opens with a
		// leaderboardId extra, and sign-in reports code 1.
		assertEquals(Long.valueOf(1234), GamesServer.scores.get("board"));
		assertEquals("board", shadowOf(act).getNextStartedActivity().getStringExtra("leaderboardId"));
		assertEquals(Arrays.asList("UtilActivity.nativeAccountName(\"me@example.com\")",
				"UtilActivity.nativeLeaveSignIn(\"g1\", 1)"), Engine.calls());
	}

	@Test
	public void quickMatchReachesDone() throws InterruptedException {
		Striker1945II act = startMatch();
		// The peer receives the engine's three ints unchanged; the peer's phase-0 reply reaches
		// the engine as multiRecvRandom and moves the match on to multiSendBegin.
		engineSends(0, 7, 1);
		assertArrayEquals(new int[] {0, 7, 1}, ints(GamesServer.received("peer").get(0)));
		GamesServer.send("peer", bytes(0, 3, 1));
		awaitCall("UtilActivity.multiRecvRandom(\"peer\", \"Peer\", [0, 3, 1])");
		awaitCall("UtilActivity.multiSendBegin(-1, ");

		engineSends(1, 0, 3);
		GamesServer.send("peer", bytes(1, 0, 3));
		// After both sides have sent their phase-1 messages, the engine gets state 4.
		awaitCall("UtilActivity.nativeMultiState(4, 1)");
		GamesServer.send("peer", bytes(2, 50));
		engineSends(2, 60);
		// Index 2 because the engine's two earlier sends are at 0 and 1.
		assertArrayEquals(new int[] {2, 60}, ints(GamesServer.received("peer").get(2)));
		GamesServer.send("peer", bytes(3, 100));
		awaitCall("UtilActivity.multiRecvActive(\"peer\", [2, 50])");
		awaitCall("UtilActivity.multiRecvDone(\"peer\", [3, 100])");
		awaitCall("UtilActivity.nativeMultiState(5, 1)");

		// Code 1006 closes the room, which clears mRoomId.
		UtilActivity.handlerUtil.sendEmptyMessage(1006);
		GameHost.idle();
		assertNull(((UtilActivity) act).mRoomId);
	}

	@Test
	public void peerLeavingBeforePlayEndsWithNoParticipant() throws InterruptedException {
		Striker1945II act = startMatch();
		// The peer leaves before sending anything, so no phase is ever answered.
		GamesServer.leave("peer");
		awaitCall("UtilActivity.multiRemovePlayer(\"peer\")");
		// No live peer: the random and begin phases each wait out their 4000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4001));
		awaitCall("UtilActivity.multiSendBegin(-1, ");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4001));
		// Both 4000 ms waits have run out with no peer, ending in state 14.
		awaitCall("UtilActivity.nativeMultiState(14, 0)");
		GameHost.idle();
		assertNull(((UtilActivity) act).mRoomId);
	}

	@Test
	public void disconnectedBeforeBeginEndsAsDisconnect() throws InterruptedException {
		startMatch();
		GamesServer.disconnect();
		GameHost.idle();
		// The random phase's 4000 ms running out finds the room's state cleared.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4001));
		// Losing the connection before begin ends in state 15 rather than 14.
		awaitCall("UtilActivity.nativeMultiState(15, 0)");
	}

	@Test
	public void backFromWaitingRoomLeavesTheRoom() throws InterruptedException {
		Striker1945II act = startMatch(Activity.RESULT_CANCELED);
		// Cancelling the waiting room reports state 10 and leaves the room, clearing mRoomId.
		awaitCall("UtilActivity.nativeMultiState(10, ");
		assertNull(((UtilActivity) act).mRoomId);
		// The next quick match gets its own waiting room.
		NativeUtils.startQuickGame();
		GameHost.idle();
		// 10002 is the waiting-room request code, seen again for the new match.
		assertEquals(10002, shadowOf(act).getNextStartedActivityForResult().requestCode);
	}

	@Test
	public void friendsGameWithNoOpenSlotTakesNoUninvitedPeer() {
		GoogleSignIn.account = ME;
		// A waiting peer nobody invited; the friends game must not take it.
		GamesServer.addPeer("stranger", "Stranger");
		Striker1945II act = GameHost.launch();
		matchStarted = true;
		act.startFriendsGame();
		GameHost.idle();
		IntentForResult select = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(10000, select.requestCode);
		// The three chosen invitees leave no open slot, so the stranger is not joined and the
		// participant list holds a single entry.
		shadowOf(act).receiveResult(select.intent, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra("players", new ArrayList<String>(Arrays.asList("a", "b", "c"))));
		GameHost.idle();
		assertEquals(10002, shadowOf(act).getNextStartedActivityForResult().requestCode);
		assertEquals(1, ((UtilActivity) act).mParticipants.size());
	}

	/**
	 * Also requires exactly one multiSendRandom, the start of the random phase.
	 */
	private Striker1945II startMatch() {
		Striker1945II act = startMatch(Activity.RESULT_OK);
		assertEquals(1, Engine.calls("UtilActivity.multiSendRandom(-1, ").size());
		return act;
	}

	/** Signed in, one peer waiting: the engine starts a quick match and the player answers the waiting room. */
	private Striker1945II startMatch(int waitingRoomResult) {
		// ME signs in silently at launch, and the one registered peer is whom the quick match
		// pairs with.
		GoogleSignIn.account = ME;
		GamesServer.addPeer("peer", "Peer");
		Striker1945II act = GameHost.launch();
		matchStarted = true;
		NativeUtils.startQuickGame();
		GameHost.idle();
		IntentForResult room = shadowOf(act).getNextStartedActivityForResult();
		assertEquals(10002, room.requestCode);
		shadowOf(act).receiveResult(room.intent, waitingRoomResult, null);
		GameHost.idle();
		// The local participant id is "p_" followed by the account id.
		assertEquals(1, Engine.calls("UtilActivity.multiInitPlayer(\"p_g1\", \"Me\")").size());
		return act;
	}

	/** The engine's answer to multiSend*: handler code 1001 to every peer. */
	private static void engineSends(int... message) {
		// The int array travels as the message object, with arg1 -1 and arg2 0.
		UtilActivity.handlerUtil.obtainMessage(1001, -1, 0, message).sendToTarget();
		GameHost.idle();
	}

	/** Idles the main looper, where the polling thread posts its passes, until the engine gets the call. */
	private static void awaitCall(String prefix) throws InterruptedException {
		// 60 tries with 50 ms sleeps give about three seconds; on failure the message lists every
		// call so far.
		for (int i = 0; i < 60; i++) {
			GameHost.idle();
			if (!Engine.calls(prefix).isEmpty())
				return;
			Thread.sleep(50);
		}
		fail("no " + prefix + " in " + Engine.calls());
	}

	private static byte[] bytes(int... ints) {
		// Four bytes per int, little-endian: bytes(0, 3, 1) is 12 bytes, which ints turns back
		// into {0, 3, 1}.
		ByteBuffer b = ByteBuffer.allocate(ints.length * 4).order(ByteOrder.LITTLE_ENDIAN);
		for (int i : ints)
			b.putInt(i);
		return b.array();
	}

	private static int[] ints(byte[] bytes) {
		// Integer division drops any trailing bytes that do not fill a whole int.
		int[] ints = new int[bytes.length / 4];
		ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(ints);
		return ints;
	}
}
