package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

// 시작 배너: 엔진 화면이 그려지기 전까지 창 배경을 단색으로 채운다.
// super.onCreate 전에 불리므로 창(Window)에만 손댄다
public class banner_2 {
	public static void showBanner(Activity act) {
		act.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
	}
}
