// Stand-in for Google Play services (games): the callback of received and removed invitations.
package com.google.android.gms.games.multiplayer;

public abstract class InvitationCallback {
	public abstract void onInvitationReceived(Invitation invitation);

	public abstract void onInvitationRemoved(String invitationId);
}
