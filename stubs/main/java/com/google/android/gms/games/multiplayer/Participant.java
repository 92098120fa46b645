// Stand-in for Google Play services (games): a participant of a room or invitation.
package com.google.android.gms.games.multiplayer;

public interface Participant {
	int STATUS_JOINED = 2;
	int STATUS_LEFT = 4;
	int STATUS_UNRESPONSIVE = 6;

	String getParticipantId();

	int getStatus();

	String getDisplayName();
}
