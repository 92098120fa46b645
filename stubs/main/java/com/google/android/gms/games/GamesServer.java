// Stand-in for the Google Play Games server (not rebuilt): what the Games clients record, the invitations and the one real-time room. A run or test adds the peers, plays them (send, leave, invite) and reads what they received here; room events reach the code's own callbacks on the main looper.
package com.google.android.gms.games;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationCallback;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMessage;
import com.google.android.gms.games.multiplayer.realtime.Room;
import com.google.android.gms.games.multiplayer.realtime.RoomConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class GamesServer {
	private static final int INTERNAL_ERROR = 1;

	/** The best score submitted to each leaderboard. */
	public static final Map<String, Long> scores = new HashMap<String, Long>();
	/** The unlocked achievements. */
	public static final Set<String> unlocked = new HashSet<String>();
	/** The steps added to each incremental achievement. */
	public static final Map<String, Integer> steps = new HashMap<String, Integer>();

	static final List<InvitationCallback> invitationCallbacks = new ArrayList<InvitationCallback>();
	private static final Map<String, Invite> invitations = new HashMap<String, Invite>();
	/** The peers a run or test added: each joins the open room, else the next one that invites it or has an auto-match slot left. */
	private static final List<Peer> peers = new ArrayList<Peer>();
	private static StandInRoom room = null;
	private static int rooms = 0, tokens = 0;

	private GamesServer() {
	}

	/** Empties the records, the invitations and their callbacks, the peers and the room. */
	public static void reset() {
		scores.clear();
		unlocked.clear();
		steps.clear();
		invitationCallbacks.clear();
		invitations.clear();
		peers.clear();
		room = null;
	}

	/** Adds a peer: it joins the open room at once, else the next room that invites it or has an auto-match slot left. */
	public static void addPeer(String participantId, String displayName) {
		Peer p = new Peer(participantId, displayName);
		peers.add(p);
		if (room != null)
			room.connect(Collections.singletonList(p));
	}

	/** The messages the peer received, oldest first. */
	public static List<byte[]> received(String participantId) {
		Peer p = room == null ? null : room.find(participantId);
		for (Peer q : peers)
			if (p == null && q.id.equals(participantId))
				p = q;
		return p == null ? Collections.<byte[]>emptyList() : p.inbox;
	}

	/** Sends data as the peer to the other participants of the room. */
	public static void send(String participantId, final byte[] data) {
		final Peer from = room == null ? null : room.find(participantId);
		if (from == null || from.status != Participant.STATUS_JOINED)
			return;
		for (Participant p : room.participants) {
			if (p == from || p.getStatus() != Participant.STATUS_JOINED)
				continue;
			if (p == room.local) {
				final RoomConfig config = room.config;
				post(() -> config.messageReceivedListener.onRealTimeMessageReceived(new RealTimeMessage(from.id, data.clone())));
			} else {
				((Peer) p).inbox.add(data.clone());
			}
		}
	}

	/** The peer leaves the room. */
	public static void leave(String participantId) {
		final Peer p = room == null ? null : room.find(participantId);
		if (p == null || p.status != Participant.STATUS_JOINED)
			return;
		p.status = Participant.STATUS_LEFT;
		peers.remove(p);
		final StandInRoom r = room;
		final List<String> ids = Collections.singletonList(p.id);
		post(() -> r.config.roomStatusUpdateCallback.onPeerLeft(r, ids));
		post(() -> r.config.roomStatusUpdateCallback.onPeersDisconnected(r, ids));
		post(() -> r.config.roomStatusUpdateCallback.onP2PDisconnected(p.id));
	}

	/** An invitation from a peer to the signed-in player; the registered invitation callbacks receive it. */
	public static Invitation invite(String invitationId, String inviterId, String inviterName) {
		final Invite inv = new Invite(invitationId, new Peer(inviterId, inviterName));
		invitations.put(invitationId, inv);
		for (final InvitationCallback cb : new ArrayList<InvitationCallback>(invitationCallbacks))
			post(() -> cb.onInvitationReceived(inv));
		return inv;
	}

	/** The inviter withdraws the invitation. */
	public static void removeInvitation(final String invitationId) {
		if (invitations.remove(invitationId) == null)
			return;
		for (final InvitationCallback cb : new ArrayList<InvitationCallback>(invitationCallbacks))
			post(() -> cb.onInvitationRemoved(invitationId));
	}

	static void declineInvitation(String invitationId) {
		invitations.remove(invitationId);
	}

	/** Makes the room of the signed-in player (joining the invitation when one is given) with the waiting peers it invites, then as many others as its auto-match criteria ask for. */
	static void open(GoogleSignInAccount account, final RoomConfig config, final boolean join) {
		List<Peer> joining = new ArrayList<Peer>();
		int slots = config.autoMatchCriteria == null ? 0 : config.autoMatchCriteria.getInt("max_automatch_players");
		for (Peer p : peers)
			if (config.invitedPlayerIds.contains(p.playerId) || slots-- > 0)
				joining.add(p);
		if (join) {
			Invite inv = invitations.remove(config.invitationId);
			if (inv == null) {
				post(() -> config.roomUpdateCallback.onJoinedRoom(INTERNAL_ERROR, null));
				return;
			}
			joining.add(0, inv.inviter);
		}
		final StandInRoom r = room = new StandInRoom("room" + (++rooms), config, new Peer("p_" + account.getId(), account.getId(), account.getDisplayName()));
		if (join)
			post(() -> config.roomUpdateCallback.onJoinedRoom(GamesCallbackStatusCodes.OK, r));
		else
			post(() -> config.roomUpdateCallback.onRoomCreated(GamesCallbackStatusCodes.OK, r));
		r.connect(joining);
	}

	/** The signed-in player leaves the room. */
	static void leaveRoom(final String roomId) {
		if (room == null || !room.id.equals(roomId))
			return;
		room.local.status = Participant.STATUS_LEFT;
		final RoomConfig config = room.config;
		room = null;
		post(() -> config.roomUpdateCallback.onLeftRoom(GamesCallbackStatusCodes.OK, roomId));
	}

	/** The signed-in player loses the connection to the room. */
	public static void disconnect() {
		final StandInRoom r = room;
		room = null;
		post(() -> r.config.roomStatusUpdateCallback.onDisconnectedFromRoom(r));
	}

	/** A message from the signed-in player to a peer: its token, or -1 if the peer is not in the room. */
	static int deliver(byte[] data, String roomId, String recipientId) {
		Peer p = room == null || !room.id.equals(roomId) ? null : room.find(recipientId);
		if (p == null || p == room.local || p.status != Participant.STATUS_JOINED)
			return -1;
		p.inbox.add(data.clone());
		return ++tokens;
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	static final class Peer implements Participant {
		final String id, playerId, name;
		int status = Participant.STATUS_JOINED;
		final List<byte[]> inbox = new ArrayList<byte[]>();

		Peer(String id, String name) {
			this(id, id, name);
		}

		Peer(String id, String playerId, String name) {
			this.id = id;
			this.playerId = playerId;
			this.name = name;
		}

		@Override
		public String getParticipantId() {
			return id;
		}

		@Override
		public int getStatus() {
			return status;
		}

		@Override
		public String getDisplayName() {
			return name;
		}
	}

	static final class StandInRoom implements Room {
		final String id;
		final RoomConfig config;
		final Peer local;
		final ArrayList<Participant> participants = new ArrayList<Participant>();
		boolean connected = false;

		StandInRoom(String id, RoomConfig config, Peer local) {
			this.id = id;
			this.config = config;
			this.local = local;
			participants.add(local);
		}

		/** Peers join and connect; the first to come connects the signed-in player to the room. */
		void connect(List<Peer> joined) {
			if (joined.isEmpty())
				return;
			final List<String> ids = new ArrayList<String>();
			for (Peer p : joined) {
				participants.add(p);
				ids.add(p.id);
			}
			post(() -> config.roomStatusUpdateCallback.onPeerJoined(this, ids));
			final boolean first = !connected;
			connected = true;
			if (first)
				post(() -> config.roomStatusUpdateCallback.onConnectedToRoom(this));
			post(() -> config.roomStatusUpdateCallback.onPeersConnected(this, ids));
			for (final String pid : ids)
				post(() -> config.roomStatusUpdateCallback.onP2PConnected(pid));
			if (first)
				post(() -> config.roomUpdateCallback.onRoomConnected(GamesCallbackStatusCodes.OK, this));
		}

		Peer find(String participantId) {
			for (Participant p : participants)
				if (p.getParticipantId().equals(participantId))
					return (Peer) p;
			return null;
		}

		@Override
		public String getRoomId() {
			return id;
		}

		@Override
		public ArrayList<Participant> getParticipants() {
			return new ArrayList<Participant>(participants);
		}

		@Override
		public String getParticipantId(String playerId) {
			for (Participant p : participants)
				if (((Peer) p).playerId.equals(playerId))
					return p.getParticipantId();
			return null;
		}
	}

	static final class Invite implements Invitation {
		final String id;
		final Peer inviter;

		Invite(String id, Peer inviter) {
			this.id = id;
			this.inviter = inviter;
		}

		@Override
		public Participant getInviter() {
			return inviter;
		}

		@Override
		public String getInvitationId() {
			return id;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(id);
			dest.writeString(inviter.id);
			dest.writeString(inviter.name);
		}
	}
}
