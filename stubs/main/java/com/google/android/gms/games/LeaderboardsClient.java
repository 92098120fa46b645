// Stand-in for Google Play services (games): the leaderboards client; scores go to GamesServer, its screens are Games screens, absent here.
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class LeaderboardsClient {
	LeaderboardsClient(Activity activity, GoogleSignInAccount account) {
	}

	/** Keeps the best score of each leaderboard. */
	public void submitScore(String leaderboardId, long score) {
		Long best = GamesServer.scores.get(leaderboardId);
		if (best == null || best < score)
			GamesServer.scores.put(leaderboardId, score);
	}

	public Task<Intent> getLeaderboardIntent(String leaderboardId) {
		return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES").putExtra("leaderboardId", leaderboardId));
	}

	public Task<Intent> getAllLeaderboardsIntent() {
		return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS"));
	}
}
