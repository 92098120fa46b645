// Stand-in for Google Play services (games): the achievements client; unlocks and steps go to GamesServer, its screen is a Games screen, absent here.
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AchievementsClient {
	AchievementsClient(Activity activity, GoogleSignInAccount account) {
	}

	public void unlock(String id) {
		GamesServer.unlocked.add(id);
	}

	public void increment(String id, int numSteps) {
		Integer steps = GamesServer.steps.get(id);
		GamesServer.steps.put(id, (steps == null ? 0 : steps) + numSteps);
	}

	public Task<Intent> getAchievementsIntent() {
		return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
	}
}
