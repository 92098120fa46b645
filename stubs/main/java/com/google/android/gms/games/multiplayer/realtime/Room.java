// Stand-in for Google Play services (games): a real-time room.
package com.google.android.gms.games.multiplayer.realtime;

import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;

public interface Room {
	String getRoomId();

	ArrayList<Participant> getParticipants();

	String getParticipantId(String playerId);
}
