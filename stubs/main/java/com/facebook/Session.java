// Stand-in for the Facebook Android SDK 3.x: the login session. No Facebook account is on this machine, so opening a session fails.
package com.facebook;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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

	public Session(Context context) {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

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
		change(SessionState.CLOSED_LOGIN_FAILED, request.callback, new FacebookException("No Facebook account on this device"));
	}

	public final void requestNewPublishPermissions(NewPermissionsRequest request) {
		change(state, request.callback, new FacebookException("Session is not open"));
	}

	public final void closeAndClearTokenInformation() {
		permissions.clear();
		change(SessionState.CLOSED, null, null);
	}

	private void change(SessionState newState, StatusCallback callback, Exception exception) {
		state = newState;
		if (callback != null)
			callback.call(this, state, exception);
	}
}
