// Host program standing in for the device: Robolectric launches Striker1945II with the stand-ins, then this prints the screen and what the engine received.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.evvolia.s1945ii_gg.Striker1945II;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Run: mvn -B -q test -Dtest=GameHost (a runner, not a test: its name is outside surefire's patterns). */
@RunWith(RobolectricTestRunner.class)
public class GameHost {
	@Test
	public void start() {
		Striker1945II act = launch();
		report(act);
	}

	/** Launches the game (onCreate to onResume) and idles the main looper. */
	public static Striker1945II launch() {
		Engine.clear();
		Striker1945II act = Robolectric.buildActivity(Striker1945II.class).setup().get();
		idle();
		return act;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Prints the window's views, the dialog shown, the activities started and the engine's calls. */
	public static void report(Activity act) {
		System.out.println("== Started: " + act.getComponentName().flattenToShortString() + " \"" + act.getTitle() + "\""
				+ (act.isFinishing() ? " (finishing)" : ""));
		System.out.println("== Screen:");
		print(act.getWindow().getDecorView(), "  ");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== Dialog:");
			print(dialog.getWindow().getDecorView(), "  ");
		}
		for (Intent it; (it = shadowOf(act).getNextStartedActivity()) != null; )
			System.out.println("== Started activity: " + it);
		System.out.println("== Engine received:");
		for (String call : Engine.calls())
			System.out.println("  " + call);
	}

	private static void print(View v, String indent) {
		StringBuilder sb = new StringBuilder(indent).append(v.getClass().getSimpleName());
		if (v.getId() != View.NO_ID && v.getId() > 0) {
			try {
				sb.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
			} catch (RuntimeException e) {
				sb.append(" #").append(Integer.toHexString(v.getId()));
			}
		}
		sb.append(' ').append(v.getWidth()).append('x').append(v.getHeight());
		if (v.getVisibility() != View.VISIBLE)
			sb.append(v.getVisibility() == View.GONE ? " gone" : " invisible");
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(" \"").append(((TextView) v).getText()).append('"');
		if (v instanceof WebView)
			sb.append(" url=").append(((WebView) v).getUrl());
		System.out.println(sb);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + "  ");
	}
}
