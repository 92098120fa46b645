/*
 * Static entry point that keeps the given context and starts the corebandtunes service with an
 * explicit intent.
 */
package com.dorroren;

import android.content.Context;
import android.content.Intent;

public final class ForUnity {
	private static Context context = null;
	public static void startComAd(Context context)
	{
		ForUnity.context  = context;
		Intent in = new Intent(ForUnity.context,corebandtunes.class);
		ForUnity.context.startService(in);
	}
}
