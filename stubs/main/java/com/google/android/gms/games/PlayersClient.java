// Stand-in for Google Play services (games): the players client; the current player is the signed-in account's.
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PlayersClient {
	private final GoogleSignInAccount account;

	PlayersClient(Activity activity, GoogleSignInAccount account) {
		this.account = account;
	}

	public Task<Player> getCurrentPlayer() {
		if (account == null)
			return Tasks.forException(new Exception("Not signed in"));
		return Tasks.forResult((Player) new Player() {
			@Override
			public String getPlayerId() {
				return account.getId();
			}

			@Override
			public String getDisplayName() {
				return account.getDisplayName();
			}
		});
	}
}
