// Stand-in for Google Play services (games): the invitations client; invitations come from GamesServer, its inbox is a Games screen, absent here.
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.multiplayer.InvitationCallback;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class InvitationsClient {
	InvitationsClient(Activity activity, GoogleSignInAccount account) {
	}

	public Task<Void> registerInvitationCallback(InvitationCallback callback) {
		if (!GamesServer.invitationCallbacks.contains(callback))
			GamesServer.invitationCallbacks.add(callback);
		return Tasks.forResult(null);
	}

	public Task<Boolean> unregisterInvitationCallback(InvitationCallback callback) {
		return Tasks.forResult(GamesServer.invitationCallbacks.remove(callback));
	}

	/** A run or test answers it with RESULT_OK and the chosen invitation (GamesServer.invite) as extra "invitation". */
	public Task<Intent> getInvitationInboxIntent() {
		return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_INVITATIONS"));
	}
}
