// Stand-in for Google Play services (games): the configuration of a room to create or join.
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Settings are read from public fields in this stub, whereas the Play services RoomConfig exposes
 * them only through getters such as getInvitationId, getVariant and getAutoMatchCriteria.
 */
public final class RoomConfig {
	public final RoomUpdateCallback roomUpdateCallback;
	public final OnRealTimeMessageReceivedListener messageReceivedListener;
	public final RoomStatusUpdateCallback roomStatusUpdateCallback;
	public final Bundle autoMatchCriteria;
	final int variant;
	public final ArrayList<String> invitedPlayerIds;
	public final String invitationId;

	private RoomConfig(Builder b) {
		roomUpdateCallback = b.roomUpdateCallback;
		messageReceivedListener = b.messageReceivedListener;
		roomStatusUpdateCallback = b.roomStatusUpdateCallback;
		autoMatchCriteria = b.autoMatchCriteria;
		variant = b.variant;
		invitedPlayerIds = b.invitedPlayerIds;
		invitationId = b.invitationId;
	}

	public static Builder builder(RoomUpdateCallback callback) {
		return new Builder(callback);
	}

	public static Bundle createAutoMatchCriteria(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask) {
		Bundle criteria = new Bundle();
		criteria.putInt("min_automatch_players", minAutoMatchPlayers);
		criteria.putInt("max_automatch_players", maxAutoMatchPlayers);
		criteria.putLong("exclusive_bit_mask", exclusiveBitMask);
		return criteria;
	}

	public static final class Builder {
		final RoomUpdateCallback roomUpdateCallback;
		OnRealTimeMessageReceivedListener messageReceivedListener;
		RoomStatusUpdateCallback roomStatusUpdateCallback;
		Bundle autoMatchCriteria;
		int variant = -1;
		final ArrayList<String> invitedPlayerIds = new ArrayList<String>();
		String invitationId;

		Builder(RoomUpdateCallback callback) {
			roomUpdateCallback = callback;
		}

		public Builder setOnMessageReceivedListener(OnRealTimeMessageReceivedListener listener) {
			messageReceivedListener = listener;
			return this;
		}

		public Builder setRoomStatusUpdateCallback(RoomStatusUpdateCallback callback) {
			roomStatusUpdateCallback = callback;
			return this;
		}

		public Builder setAutoMatchCriteria(Bundle criteria) {
			autoMatchCriteria = criteria;
			return this;
		}

		public Builder setVariant(int variant) {
			this.variant = variant;
			return this;
		}

		public Builder addPlayersToInvite(ArrayList<String> playerIds) {
			invitedPlayerIds.addAll(playerIds);
			return this;
		}

		public Builder setInvitationIdToAccept(String invitationId) {
			this.invitationId = invitationId;
			return this;
		}

		public RoomConfig build() {
			return new RoomConfig(this);
		}
	}
}
