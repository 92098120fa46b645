/*
 * Builds an intent that opens a package's store page, without starting it.
 */
package com.evvolia.s1945ii_gg;

import android.content.Intent;
import android.net.Uri;

// 구글 플레이 스토어의 앱 상세 화면
public class callShop {
	public static Intent shopProductGoogle(String pname) {
		Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pname));
		// NEW_TASK lets a context that is not an activity start it.
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return it;
	}
}
