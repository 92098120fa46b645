// Stand-in for Google Play services (tasks): an asynchronous result; listeners run on the main thread once it is finished.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
	private boolean complete = false;
	private TResult result;
	private Exception exception;
	private final List<Runnable> waiting = new ArrayList<Runnable>();

	Task() {
	}

	void finish(TResult result, Exception exception) {
		List<Runnable> run;
		synchronized (this) {
			if (complete)
				throw new IllegalStateException("Task is already complete");
			complete = true;
			this.result = result;
			this.exception = exception;
			run = new ArrayList<Runnable>(waiting);
			waiting.clear();
		}
		for (Runnable r : run)
			post(r);
	}

	public synchronized boolean isComplete() {
		return complete;
	}

	public synchronized boolean isSuccessful() {
		return complete && exception == null;
	}

	public synchronized TResult getResult() {
		if (!complete)
			throw new IllegalStateException("Task is not yet complete");
		// A failed task throws IllegalStateException wrapping its exception here, whereas Play
		// services throws RuntimeExecutionException.
		if (exception != null)
			throw new IllegalStateException(exception);
		return result;
	}

	public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
		return whenDone(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(Task.this);
			}
		});
	}

	/**
	 * The activity is ignored in this stub, so the listener is not removed when the activity
	 * stops, as it is in Play services.
	 */
	public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
		return addOnCompleteListener(listener);
	}

	public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
		return whenDone(new Runnable() {
			@Override
			public void run() {
				if (isSuccessful())
					listener.onSuccess(result);
			}
		});
	}

	private Task<TResult> whenDone(Runnable r) {
		synchronized (this) {
			if (!complete) {
				waiting.add(r);
				return this;
			}
		}
		post(r);
		return this;
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
