// Stand-in for the Facebook Android SDK 3.x: the login session. It opens for the stand-in Graph's player, and fails when the Graph has none.
package com.facebook;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Opens or fails at once on the calling thread, with no login screen and no OPENING step, granting
 * public_profile plus the asked permissions when the Graph has a player.
 */
public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		List<String> permissions = new ArrayList<String>();
		StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		final List<String> permissions;
		StatusCallback callback;

		public NewPermissionsRequest(Activity activity, String... permissions) {
			this.permissions = Arrays.asList(permissions);
		}

		public NewPermissionsRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	private static Session activeSession = null;
	private SessionState state = SessionState.CREATED;
	private final List<String> permissions = new ArrayList<String>();
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/**
	 * allowLoginUI is ignored, so a session is always made active and opened, unlike the SDK,
	 * which without the login UI opens only from a cached token.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public final boolean isOpened() {
		return state.isOpened();
	}

	public final boolean isClosed() {
		return state.isClosed();
	}

	public final List<String> getPermissions() {
		return new ArrayList<String>(permissions);
	}

	public final void openForRead(OpenRequest request) {
		if (request.callback != null)
			callbacks.add(request.callback);
		if (!Graph.hasPlayer()) {
			change(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("No Facebook account on this device"));
			return;
		}
		grant(Arrays.asList("public_profile"));
		grant(request.permissions);
		change(SessionState.OPENED, null);
	}

	public final void requestNewPublishPermissions(NewPermissionsRequest request) {
		if (isOpened())
			grant(request.permissions);
		if (request.callback != null)
			request.callback.call(this, state, isOpened() ? null : new FacebookException("Session is not open"));
	}

	public final void closeAndClearTokenInformation() {
		permissions.clear();
		change(SessionState.CLOSED, null);
	}

	private void grant(List<String> asked) {
		for (String permission : asked)
			if (!permissions.contains(permission))
				permissions.add(permission);
	}

	/** Moves to the new state and tells every callback the open requests gave. */
	private void change(SessionState newState, Exception exception) {
		state = newState;
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks))
			callback.call(this, state, exception);
	}
}
