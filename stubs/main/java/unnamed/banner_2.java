// Stand-in for banner_2, a class outside the program's packages (the default package) whose work the code doesn't show: it does nothing.
package unnamed;

import android.app.Activity;

// onCreate 이 super.onCreate 보다 먼저 한 번 부를 뿐, 돌려받는 것도 이 클래스를 다시 찾는 곳도 없다
public class banner_2 {
	public static void showBanner(Activity act) {
	}
}
