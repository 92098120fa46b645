// Stand-in for Google Play services (games): the real-time multiplayer client, on the stand-in server GamesServer. Its screens (select opponents, waiting room) are Games screens, absent here: a run or test answers them.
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
	}

	private final GoogleSignInAccount account;

	RealTimeMultiplayerClient(Activity activity, GoogleSignInAccount account) {
		this.account = account;
	}

	/** Answered with RESULT_OK and the chosen player ids as extra "players". */
	public Task<Intent> getSelectOpponentsIntent(int minPlayers, int maxPlayers) {
		return Tasks.forResult(new Intent("com.google.android.gms.games.SELECT_OPPONENTS"));
	}

	/** Answered with RESULT_OK (start), RESULT_CANCELED or GamesActivityResultCodes.RESULT_LEFT_ROOM. */
	public Task<Intent> getWaitingRoomIntent(Room room, int minParticipantsToStart) {
		return Tasks.forResult(new Intent("com.google.android.gms.games.SHOW_REAL_TIME_WAITING_ROOM"));
	}

	public Task<Void> create(RoomConfig config) {
		GamesServer.open(account, config, false);
		return Tasks.forResult(null);
	}

	public Task<Void> join(RoomConfig config) {
		GamesServer.open(account, config, true);
		return Tasks.forResult(null);
	}

	public Task<Void> leave(RoomConfig config, String roomId) {
		GamesServer.leaveRoom(roomId);
		return Tasks.forResult(null);
	}

	public Task<Void> sendUnreliableMessage(byte[] messageData, String roomId, String recipientParticipantId) {
		if (GamesServer.deliver(messageData, roomId, recipientParticipantId) < 0)
			return notInRoom();
		return Tasks.forResult(null);
	}

	public Task<Integer> sendReliableMessage(byte[] messageData, String roomId, String recipientParticipantId, ReliableMessageSentCallback callback) {
		int token = GamesServer.deliver(messageData, roomId, recipientParticipantId);
		return token < 0 ? RealTimeMultiplayerClient.<Integer>notInRoom() : Tasks.forResult(token);
	}

	public Task<Void> declineInvitation(String invitationId) {
		GamesServer.declineInvitation(invitationId);
		return Tasks.forResult(null);
	}

	private static <T> Task<T> notInRoom() {
		return Tasks.forException(new Exception("The recipient is not in the room"));
	}
}
