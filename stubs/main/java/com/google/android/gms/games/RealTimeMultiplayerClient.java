// Stand-in for Google Play services (games): the real-time multiplayer client. No game server is reachable here: rooms are neither created nor joined.
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class RealTimeMultiplayerClient {
	public interface ReliableMessageSentCallback {
		void onRealTimeMessageSent(int statusCode, int tokenId, String recipientParticipantId);
	}

	RealTimeMultiplayerClient(Activity activity, GoogleSignInAccount account) {
	}

	public Task<Intent> getSelectOpponentsIntent(int minPlayers, int maxPlayers) {
		return Tasks.forResult(new Intent("com.google.android.gms.games.SELECT_OPPONENTS"));
	}

	public Task<Intent> getWaitingRoomIntent(Room room, int minParticipantsToStart) {
		return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_REAL_TIME_WAITING_ROOM"));
	}

	public Task<Void> create(RoomConfig config) {
		return noServer();
	}

	public Task<Void> join(RoomConfig config) {
		return noServer();
	}

	public Task<Void> leave(RoomConfig config, String roomId) {
		return Tasks.forResult(null);
	}

	public Task<Void> sendUnreliableMessage(byte[] messageData, String roomId, String recipientParticipantId) {
		return noServer();
	}

	public Task<Integer> sendReliableMessage(byte[] messageData, String roomId, String recipientParticipantId, ReliableMessageSentCallback callback) {
		return noServer();
	}

	public Task<Void> declineInvitation(String invitationId) {
		return Tasks.forResult(null);
	}

	private static <T> Task<T> noServer() {
		return Tasks.forException(new Exception("No connection to the Games server"));
	}
}
