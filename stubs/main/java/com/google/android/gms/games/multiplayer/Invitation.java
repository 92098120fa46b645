// Stand-in for Google Play services (games): an invitation to a match.
package com.google.android.gms.games.multiplayer;

import android.os.Parcelable;

public interface Invitation extends Parcelable {
	Participant getInviter();

	String getInvitationId();
}
