// Stand-in for Google Play services (games): the Games API entry, making the clients of a signed-in account.
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

public final class Games {
	public static final Scope SCOPE_GAMES_LITE = new Scope("https://www.googleapis.com/auth/games_lite");

	private Games() {
	}

	public static RealTimeMultiplayerClient getRealTimeMultiplayerClient(Activity activity, GoogleSignInAccount account) {
		return new RealTimeMultiplayerClient(activity, account);
	}

	public static InvitationsClient getInvitationsClient(Activity activity, GoogleSignInAccount account) {
		return new InvitationsClient(activity, account);
	}

	public static LeaderboardsClient getLeaderboardsClient(Activity activity, GoogleSignInAccount account) {
		return new LeaderboardsClient(activity, account);
	}

	/**
	 * The achievements client made here drops the activity and account. Its unlocks and steps go
	 * to GamesServer's shared records, not to that account's Play Games profile.
	 */
	public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
		return new AchievementsClient(activity, account);
	}

	public static PlayersClient getPlayersClient(Activity activity, GoogleSignInAccount account) {
		return new PlayersClient(activity, account);
	}
}
