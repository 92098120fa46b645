// Stand-in for Facebook's Graph servers behind SDK 3.x: the in-memory social graph (the device's player, friends, scores, app requests, feed posts) that Graph requests and web dialogs read and write. A run or test fills it; reset() empties it.
package com.facebook;

import android.net.Uri;
import android.os.Bundle;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Graph {
	/** The Graph API address that paging links start with. */
	static final String BASE = "https://graph.facebook.com/v2.2";
	private static final Pattern FRIENDS_FIELD = Pattern.compile("friends(?:\\.limit\\((\\d+)\\))?(?:\\{(.*)\\})?");

	private static final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
	private static final List<String> friends = new ArrayList<String>();
	private static final Map<String, Long> scores = new HashMap<String, Long>();
	private static final Map<String, JSONObject> objects = new HashMap<String, JSONObject>(); // app requests and feed posts
	private static String playerId = null;
	private static long lastId = 0;

	private Graph() {
	}

	/** The Facebook account on this device: a session opens for it. With none, login fails. */
	public static void player(long id, String name, String locale) {
		playerId = String.valueOf(id);
		users.put(playerId, user(id, name, locale));
	}

	/** A friend of the player who plays the game too. */
	public static void friend(long id, String name, String locale) {
		users.put(String.valueOf(id), user(id, name, locale));
		friends.add(String.valueOf(id));
	}

	/** The game score stored for a user. */
	public static void score(long id, long score) {
		scores.put(String.valueOf(id), score);
	}

	/** An app request from a user to the player; returns its id. */
	public static long request(long from, String message) {
		return send(String.valueOf(from), new long[] { Long.parseLong(playerId) }, message);
	}

	/** Empties the graph and ends the active session. */
	public static void reset() {
		users.clear();
		friends.clear();
		scores.clear();
		objects.clear();
		playerId = null;
		lastId = 0;
		Session.setActiveSession(null);
	}

	static boolean hasPlayer() {
		return playerId != null;
	}

	/** The requests dialog's send: one app request from the player to the users given; returns its id. */
	public static long send(long[] to, String message) {
		return send(playerId, to, message);
	}

	/** The feed dialog's publish: a story on the player's feed; returns the post id. */
	public static String post(Bundle story) {
		try {
			JSONObject post = new JSONObject().put("id", playerId + "_" + ++lastId).put("from", ref(playerId));
			for (String key : story.keySet())
				post.put(key, story.getString(key));
			objects.put(post.getString("id"), post);
			return post.getString("id");
		} catch (JSONException e) {
			throw new FacebookException(e.toString());
		}
	}

	private static long send(String from, long[] to, String message) {
		try {
			JSONArray recipients = new JSONArray();
			for (long id : to)
				recipients.put(ref(String.valueOf(id)));
			long id = ++lastId;
			objects.put(String.valueOf(id), new JSONObject().put("id", String.valueOf(id)).put("message", message)
					.put("from", ref(from)).put("to", new JSONObject().put("data", recipients)));
			return id;
		} catch (JSONException e) {
			throw new FacebookException(e.toString());
		}
	}

	/** Answers a Graph request of the session: GET, POST or DELETE of a path such as "me", "/{id}", "/{id}/friends?after=100", "/{id}/scores". */
	static Response answer(Session session, String graphPath, Bundle parameters, HttpMethod method) {
		if (session == null || !session.isOpened())
			return error(190, "An active access token must be used");
		Uri uri = Uri.parse(graphPath.startsWith("/") ? graphPath : "/" + graphPath);
		Bundle params = parameters == null ? new Bundle() : new Bundle(parameters);
		for (String key : uri.getQueryParameterNames())
			params.putString(key, uri.getQueryParameter(key));
		List<String> path = uri.getPathSegments();
		String id = path.get(0).equals("me") ? playerId : path.get(0);
		String edge = path.size() > 1 ? path.get(1) : "";
		boolean isUser = users.containsKey(id);
		try {
			JSONObject result;
			if (method == HttpMethod.GET && edge.isEmpty() && (isUser || objects.containsKey(id))) {
				result = new JSONObject((isUser ? users : objects).get(id).toString());
				Matcher m = FRIENDS_FIELD.matcher(params.getString("fields", ""));
				if (id.equals(playerId) && m.find())
					result.put("friends", friends(m.group(2) == null ? "" : m.group(2), m.group(1) == null ? 25 : Integer.parseInt(m.group(1)), 0));
			} else if (method == HttpMethod.GET && edge.equals("friends") && id.equals(playerId)) {
				result = friends(params.getString("fields", ""), Integer.parseInt(params.getString("limit", "25")), Integer.parseInt(params.getString("after", "0")));
			} else if (method == HttpMethod.GET && edge.equals("scores") && isUser) {
				result = scoresOf(id);
			} else if (method == HttpMethod.POST && edge.equals("scores") && id.equals(playerId)) {
				scores.put(id, Long.parseLong(String.valueOf(params.get("score"))));
				result = new JSONObject().put("success", true);
			} else if (method == HttpMethod.DELETE && edge.isEmpty() && objects.remove(id) != null) {
				result = new JSONObject().put("success", true);
			} else {
				return error(100, "Unsupported " + method + " request: " + graphPath);
			}
			return new Response(new Node(result), null);
		} catch (JSONException e) {
			return error(100, e.toString());
		}
	}

	/** A page of the player's friends, from the index after on, each with the score when the fields ask for scores. */
	private static JSONObject friends(String fields, int limit, int after) throws JSONException {
		JSONArray data = new JSONArray();
		for (int i = after; i < friends.size() && i < after + limit; i++) {
			JSONObject friend = new JSONObject(users.get(friends.get(i)).toString());
			if (fields.contains("scores"))
				friend.put("scores", scoresOf(friends.get(i)));
			data.put(friend);
		}
		JSONObject page = new JSONObject().put("data", data);
		if (after + limit < friends.size())
			page.put("paging", new JSONObject().put("next", BASE + "/" + playerId + "/friends?fields=" + Uri.encode(fields)
					+ "&limit=" + limit + "&after=" + (after + limit)));
		return page;
	}

	private static JSONObject scoresOf(String id) throws JSONException {
		JSONArray data = new JSONArray();
		if (scores.containsKey(id))
			data.put(new JSONObject().put("score", scores.get(id)).put("user", ref(id)));
		return new JSONObject().put("data", data);
	}

	private static JSONObject user(long id, String name, String locale) {
		try {
			return new JSONObject().put("id", String.valueOf(id)).put("name", name).put("locale", locale);
		} catch (JSONException e) {
			throw new FacebookException(e.toString());
		}
	}

	/** A reference to a user: id and name. */
	private static JSONObject ref(String id) throws JSONException {
		JSONObject user = users.get(id);
		return new JSONObject().put("id", id).put("name", user == null ? null : user.optString("name"));
	}

	private static Response error(int code, String message) {
		return new Response(null, new FacebookRequestError(code, message));
	}

	/** A Graph object (a user when it has an id and a name). */
	static final class Node implements GraphUser {
		private final JSONObject json;

		Node(JSONObject json) {
			this.json = json;
		}

		@Override
		public JSONObject getInnerJSONObject() {
			return json;
		}

		@Override
		public Object getProperty(String propertyName) {
			return json.opt(propertyName);
		}

		@Override
		public String getId() {
			return (String) getProperty("id");
		}

		@Override
		public String getUsername() {
			return (String) getProperty("username");
		}
	}
}
