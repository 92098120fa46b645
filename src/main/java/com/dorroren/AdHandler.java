/*
 * Delivers a load request to an ad view held weakly in the message, skipping views already
 * collected.
 */
package com.dorroren;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public class AdHandler extends Handler {
	@Override
	public void handleMessage(Message msg) {
		WeakReference ref = (WeakReference) msg.obj;
		AdViewInterface avi = (AdViewInterface) ref.get();
		if(avi == null) return;
		avi.loadAdToWebview();
	}
}
