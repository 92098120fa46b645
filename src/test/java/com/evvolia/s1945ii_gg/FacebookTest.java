/*
 * Drives the Facebook entries of Striker1945II against com.facebook.Graph, whose players, friends,
 * scores and requests the tests set up, and checks the engine callbacks recorded by host.Engine.
 * start launches the game and runs JniActStart; login also registers player 1001 and logs in. Both
 * clear the record, so a test sees only its own calls. Status callbacks go through nativeFacebook
 * with a number, and the dialogs are WebDialogs that a test sends or dismisses. Graph is reset
 * before and after each test so that set-up data does not carry over.
 */
package com.evvolia.s1945ii_gg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.Graph;
import com.facebook.widget.WebDialog;

import host.Engine;
import host.GameHost;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
	/**
	 * Prefix of the status callback; tests append the expected number and ")".
	 */
	static final String FB = "Striker1945II.nativeFacebook(";

	@Before
	@After
	public void reset() {
		Graph.reset();
	}

	/** Starts the game as the engine does. */
	private static void start() {
		GameHost.launch();
		Striker1945II.JniActStart();
		GameHost.idle();
		Engine.clear();
	}

	/** Starts with the player on the device, logged in. */
	private static void login() {
		// The player on the device; without it login fails, as in the no-account test.
		Graph.player(1001, "Pilot", "ko_KR");
		start();
		Striker1945II.JniFacebookLogin();
		GameHost.idle();
		Engine.clear();
	}

	private static WebDialog dialog() {
		return (WebDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void loginFetchesThePlayerAndLogoutClosesTheSession() {
		Graph.player(1001, "Pilot", "ko_KR");
		start();
		Striker1945II.JniFacebookLogin();
		GameHost.idle();
		// Login reports status 1, then the fetched player's id and name.
		assertEquals(Arrays.asList(FB + "1)", "Striker1945II.nativeFacebookFetchMe(1001, \"Pilot\")"), Engine.calls());
		assertTrue(Striker1945II.JniFacebookLoggedIn());

		Engine.clear();
		Striker1945II.JniFacebookLogout();
		GameHost.idle();
		// Logout reports status 2, and the session is closed.
		assertEquals(Arrays.asList(FB + "2)"), Engine.calls());
		assertFalse(Striker1945II.JniFacebookLoggedIn());
	}

	@Test
	public void loginWithNoAccountFailsAndGraphRequestsFindNoSession() {
		start();
		Striker1945II.JniFacebookLogin();
		// Called before idling, so it runs against whatever session the failed login left.
		Striker1945II.JniFacebookRequestGet(new long[] { 7 });
		GameHost.idle();
		// With no account, login reports 4 and the request lookup gets true, false, 0 and the id.
		assertEquals(Arrays.asList(FB + "4)", "Striker1945II.nativeFacebookRequestGet(true, false, 0, 7)"), Engine.calls());
		assertFalse(Striker1945II.JniFacebookLoggedIn());
	}

	@Test
	public void sharingPostsTheStoryOrReportsTheCancel() {
		login();
		Striker1945II.JniFacebookSharing("Stage 3", "cleared", 5);
		GameHost.idle();
		// send completes the dialog and returns the values posted; the post id begins with the
		// player's id, 1001.
		Bundle values = dialog().send();
		assertTrue(values.getString("post_id").startsWith("1001_"));
		Striker1945II.JniFacebookSharing("Stage 4", "cleared", 6);
		GameHost.idle();
		dialog().dismiss();
		GameHost.idle();
		// A sent share reports 8 and a dismissed one reports 16.
		assertEquals(Arrays.asList(FB + "8)", FB + "16)"), Engine.calls());
	}

	@Test
	public void inviteSetsTheInvitedFriendsOrReportsTheCancel() {
		login();
		Striker1945II.JniFacebookInvite();
		GameHost.idle();
		// Sends the dialog with friend ids 2001 and 2002 as the invited ones.
		dialog().send(2001, 2002);
		Striker1945II.JniFacebookInvite();
		GameHost.idle();
		dialog().dismiss();
		GameHost.idle();
		// The sent invite reports the chosen ids with 1 and then 32; the dismissed one reports 64.
		assertEquals(Arrays.asList("Striker1945II.nativeFacebookSet([2001, 2002], 1)", FB + "32)", FB + "64)"), Engine.calls());
	}

	@Test
	public void responseSendsARequestToTheGivenUsers() {
		login();
		// The 0 in the list is left out of the recipients: 2001 goes to to[0] and 2002 to to[1].
		Striker1945II.JniFacebookResponse(new long[] { 2001, 0, 2002 });
		GameHost.idle();
		Bundle values = dialog().send();
		assertEquals("2001", values.getString("to[0]"));
		assertEquals("2002", values.getString("to[1]"));
		// The request id the dialog returns is looked up next, with player 1001 as its sender.
		long id = Long.parseLong(values.getString("request"));
		Striker1945II.JniFacebookRequestGet(new long[] { id });
		GameHost.idle();
		// the reply is no invitation: the engine is told not to accept it
		assertEquals(Arrays.asList("Striker1945II.nativeFacebookRequestGet(false, false, 1001, " + id + ")"), Engine.calls());
	}

	@Test
	public void submitScorePostsAHighScoreAndReadsItBack() {
		login();
		Striker1945II.JniFacebookSubmitScore(9000000, 500);
		GameHost.idle();
		// The second, lower score does not replace the first: both calls report 9000000 and 500.
		Striker1945II.JniFacebookSubmitScore(100, 20);
		GameHost.idle();
		assertEquals(Arrays.asList("Striker1945II.nativeFacebookPutAppMe(9000000, 500)", "Striker1945II.nativeFacebookPutAppMe(9000000, 500)"), Engine.calls());
	}

	@Test
	public void friendsRankPutsEveryFriendPageByPageWithTheLockBalanced() {
		login();
		// 101 friends, ids 3000 to 3100.
		for (int i = 0; i < 101; i++)
			Graph.friend(3000 + i, "Wing" + i, i == 100 ? null : "en_US"); // the last gives no locale
		// Stored score for friend 3100: 9000000 / 25 = 360000, times 10000 gives 3600000000, plus
		// 250 gives 3600000000250, which the put below reports as 9000000 and 500.
		Graph.score(3100, 9000000 / 25 * 10000L + 250);
		Striker1945II.JniFacebookFriendsRank();
		GameHost.idle();
		assertEquals(101, Engine.calls("Striker1945II.nativeFacebookPutAppFriend(").size());
		// The friend with no locale is reported with "no_??".
		assertEquals(Arrays.asList("Striker1945II.nativeFacebookPutAppFriend(3100, \"Wing100\", 9000000, 500, \"no_??\")"),
				Engine.calls("Striker1945II.nativeFacebookPutAppFriend(3100,"));
		// Counts Increase against Decrease in call order; the count must never go below zero and
		// must end at zero.
		int lock = 0;
		for (String call : Engine.calls()) {
			if (call.contains("LockFriendIncrease")) lock++;
			if (call.contains("LockFriendDecrease")) lock--;
			assertTrue("the lock is released while a page is still asked for", lock >= 0);
		}
		assertEquals(0, lock);
	}

	@Test
	public void friendsInfoPutsTheFriend() {
		login();
		Graph.friend(2001, "Wingman", "en_US");
		Striker1945II.JniFacebookFriendsInfo(2001);
		GameHost.idle();
		// A friend with no score is put with 0 and 0, and then the info callback names the friend.
		assertEquals(Arrays.asList("Striker1945II.nativeFacebookPutAppFriend(2001, \"Wingman\", 0, 0, \"en_US\")",
				"Striker1945II.nativeFacebookFriendInfo(2001)"), Engine.calls());
	}

	@Test
	public void requestGetReadsRequestsAndDeletedOnesAreGone() {
		login();
		Graph.friend(2001, "Wingman", "en_US");
		// Two requests from friend 2001, one of each kind; Graph.request returns each id.
		long invite = Graph.request(2001, "invite");
		long reply = Graph.request(2001, "response");
		Striker1945II.JniFacebookRequestGet(new long[] { invite, reply });
		GameHost.idle();
		Striker1945II.JniFacebookRequestDelete(new long[] { invite });
		GameHost.idle();
		Striker1945II.JniFacebookRequestGet(new long[] { invite });
		GameHost.idle();
		// The invite reads as (false, true, 2001, id) and the reply as (false, false, 2001, id);
		// the deleted invite reads as (true, false, 0, id), like the unknown id in the no-account
		// test.
		assertEquals(Arrays.asList("Striker1945II.nativeFacebookRequestGet(false, true, 2001, " + invite + ")",
				"Striker1945II.nativeFacebookRequestGet(false, false, 2001, " + reply + ")",
				"Striker1945II.nativeFacebookRequestGet(true, false, 0, " + invite + ")"), Engine.calls());
	}

	@Test
	public void deepLinkHandsTheRequestIdsToTheEngine() {
		// Cleared before the activity is built from the link, so the calls are the ones made while
		// creating it.
		Engine.clear();
		// The request_ids query value "1,2" reaches the engine as the list [1, 2].
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/?request_ids=1,2"));
		Robolectric.buildActivity(Striker1945II.class, link).setup();
		assertEquals(Arrays.asList("Striker1945II.nativeFacebookRequest([1, 2])"), Engine.calls("Striker1945II.nativeFacebookRequest("));
	}
}
