// Stand-in for Google Play services (tasks): the listener of a finished task.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
	void onComplete(Task<TResult> task);
}
