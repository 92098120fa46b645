package com.evvolia.s1945ii_gg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

// 전화가 오거나 통화 중에는 게임 소리(STREAM_MUSIC)를 끄고, 통화가 끝나면 다시 켠다
public class IncomingCallReceiver extends BroadcastReceiver {
	private boolean muted = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
		if ( state == null ) return;
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		boolean inCall = !state.equals(TelephonyManager.EXTRA_STATE_IDLE);
		if ( inCall != muted ) {
			am.setStreamMute(AudioManager.STREAM_MUSIC, inCall);	// ADJUST_MUTE 는 API 23 부터라 minSdk 16 에서도 되는 쪽을 쓴다
			muted = inCall;
		}
	}
}
