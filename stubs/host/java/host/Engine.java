// Stand-in for the native game engine (libcocos2dcpp): the ordered record of every native call the Java side makes into it.
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each entry reads Class.method(args): strings quoted, arrays by content, e.g.
 * {@code UtilActivity.nativeLeaveSignIn("", -1)} or {@code Striker1945II.nativeFacebookSet([1, 2], 1)}.
 * Calls may come from any thread; {@link #await} waits for one made off the main thread.
 */
public final class Engine {
	private static final List<String> calls = new ArrayList<>();

	private Engine() {
	}

	static void record(String method, Object... args) {
		StringBuilder sb = new StringBuilder(method).append('(');
		for (int i = 0; i < args.length; i++) {
			if (i > 0) sb.append(", ");
			sb.append(format(args[i]));
		}
		synchronized (calls) {
			calls.add(sb.append(')').toString());
			calls.notifyAll();
		}
	}

	private static String format(Object a) {
		if (a instanceof String) return "\"" + a + "\"";
		if (a instanceof int[]) return Arrays.toString((int[]) a);
		if (a instanceof long[]) return Arrays.toString((long[]) a);
		return String.valueOf(a);
	}

	/** A copy of the calls so far, oldest first. */
	public static List<String> calls() {
		synchronized (calls) {
			return new ArrayList<>(calls);
		}
	}

	/** The calls so far whose entry starts with the prefix (e.g. "Striker1945II.nativePurchase("). */
	public static List<String> calls(String prefix) {
		List<String> found = new ArrayList<>();
		for (String c : calls()) if (c.startsWith(prefix)) found.add(c);
		return found;
	}

	public static void clear() {
		synchronized (calls) {
			calls.clear();
		}
	}

	/** Waits up to millis for a call starting with the prefix; true if one was made. */
	public static boolean await(String prefix, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		synchronized (calls) {
			while (true) {
				for (String c : calls) if (c.startsWith(prefix)) return true;
				long left = end - System.currentTimeMillis();
				if (left <= 0) return false;
				calls.wait(left);
			}
		}
	}
}
