// Stand-in for Google Play services (games): a participant of a room or invitation.
package com.google.android.gms.games.multiplayer;

public interface Participant {
	String getParticipantId();

	int getStatus();

	String getDisplayName();
}
