/*
 * A one-shot thread started by its own constructor that calls setAdId with the context, waits a
 * random 0 to 999 ms, then posts a load request through an AdHandler.
 */
package com.dorroren;

import android.content.Context;
import android.os.Message;

import java.lang.ref.WeakReference;

public class AdThread extends Thread {
	private int delaymil = 500;
	private WeakReference<AdViewInterface> adview;
	private AdHandler hander = null;
	private Context context;
	
	public AdThread(Context conOrg, AdViewInterface view)
	{
		context = conOrg;
		// A weak reference lets a discarded view be collected while the thread sleeps.
		adview = new WeakReference<AdViewInterface>(view);
		hander = new AdHandler();
		start();
	}
	
	@Override
	public void run() {
		// ADID set
		AdParamInfo.getInstance().setAdId(context);
		try {
			Thread.sleep((int)(Math.random()*1000));
		}catch(Exception e)
		{
			
		}
		if(adview.get() != null) {
			Message msg = new Message();
			msg.obj = adview;
			msg.what = 0;
			hander.sendMessage(msg);
		}
	}
}
