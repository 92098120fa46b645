// Stand-in for the Facebook Android SDK 3.x: the feed and requests web dialogs. A run or test answers the shown dialog with send() (the feed story is posted, or the app request sent, in the stand-in Graph); closing it completes it as canceled.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Graph;
import com.facebook.Session;

public class WebDialog extends Dialog {
	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private final Session session;
	private final String action;
	private final Bundle parameters;
	private final OnCompleteListener listener;
	private boolean sent = false;

	WebDialog(Context context, Session session, String action, Bundle parameters, final OnCompleteListener listener) {
		super(context);
		this.session = session;
		this.action = action;
		this.parameters = parameters;
		this.listener = listener;
		setTitle(action);
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (!sent && listener != null)
					listener.onComplete(null, new FacebookOperationCanceledException("User canceled the dialog"));
			}
		});
	}

	/** The user's send: a feed dialog posts its story, a requests dialog sends its request to the users given (none: to those of its "to" parameter). Returns the values the listener gets. */
	public Bundle send(long... to) {
		sent = true;
		dismiss();
		if (session == null || !session.isOpened()) {
			if (listener != null)
				listener.onComplete(null, new FacebookException("Session is not open"));
			return null;
		}
		Bundle values = new Bundle();
		if (action.equals("feed")) {
			values.putString("post_id", Graph.post(parameters));
		} else {
			if (to.length == 0 && parameters.getString("to") != null) {
				String[] ids = parameters.getString("to").split(",");
				to = new long[ids.length];
				for (int i = 0; i < ids.length; i++)
					to[i] = Long.parseLong(ids[i]);
			}
			if (to.length > 0)
				values.putString("request", String.valueOf(Graph.send(to, parameters.getString("message"))));
			for (int i = 0; i < to.length; i++)
				values.putString("to[" + i + "]", String.valueOf(to[i]));
		}
		if (listener != null)
			listener.onComplete(values, null);
		return values;
	}

	static class BuilderBase<CONCRETE extends BuilderBase<?>> {
		final Context context;
		final String action;
		final Bundle parameters;
		final Session session;
		OnCompleteListener listener;

		BuilderBase(Context context, Session session, String action, Bundle parameters) {
			this.context = context;
			this.session = session;
			this.action = action;
			this.parameters = parameters;
		}

		@SuppressWarnings("unchecked")
		public CONCRETE setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return (CONCRETE) this;
		}

		public WebDialog build() {
			return new WebDialog(context, session, action, parameters, listener);
		}
	}

	public static class FeedDialogBuilder extends BuilderBase<FeedDialogBuilder> {
		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			super(context, session, "feed", parameters);
		}
	}

	public static class RequestsDialogBuilder extends BuilderBase<RequestsDialogBuilder> {
		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			super(context, session, "apprequests", parameters);
		}

		public RequestsDialogBuilder setTitle(String title) {
			parameters.putString("title", title);
			return this;
		}

		public RequestsDialogBuilder setMessage(String message) {
			parameters.putString("message", message);
			return this;
		}
	}
}
