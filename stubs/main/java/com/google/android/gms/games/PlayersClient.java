// Stand-in for Google Play services (games): the players client. No Games server is reachable here, so the current player is not found.
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
	PlayersClient(Activity activity, GoogleSignInAccount account) {
	}

	public Task<Player> getCurrentPlayer() {
		return Tasks.forException(new Exception("No connection to the Games server"));
	}
}
