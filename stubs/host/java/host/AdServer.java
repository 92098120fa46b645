// Stand-in for the ad library's servers (ad list, check, beacons, error and exception logs, creatives): plain HTTP on 127.0.0.1.
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * {@link #start} listens on a free port of 127.0.0.1 and points the library's setting
 * {@code com.elvovia.ad.server} at itself, so its fixed hosts reach this server. It serves one app:
 * a request naming another (parameter i) is answered 403 and not recorded. A path answers
 * what {@link #put} gave it (GET /ad: the ad list, GET /chk: the check answer, any other path: a
 * creative, with Range requests answered 206 or 416), else the status {@link #status} gave it with
 * no body, else 200 with no body (beacons, /err, /ander; an empty ad list is no fill). Every request
 * is recorded; {@link #await} waits for one.
 */
public final class AdServer {
	/** One request: method, path, query parameters, Range header (or null) and body. */
	public static final class Request {
		public final String method;
		public final String path;
		public final String range;
		public final String body;
		private final String query;

		Request(String method, String path, String query, String range, String body) {
			this.method = method;
			this.path = path;
			this.query = query == null ? "" : query;
			this.range = range;
			this.body = body;
		}

		/** The first value of a query parameter, decoded, or null. */
		public String param(String name) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				if (kv[0].equals(name)) {
					return kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
				}
			}
			return null;
		}
	}

	private final HttpServer server;
	private final String app;
	private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
	private final Map<String, Integer> statuses = new ConcurrentHashMap<>();
	private final Map<String, Integer> breaks = new ConcurrentHashMap<>();
	private final List<Request> requests = new ArrayList<>();

	private AdServer(String app) throws IOException {
		this.app = app;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	public static AdServer start(String app) throws IOException {
		AdServer s = new AdServer(app);
		System.setProperty("com.elvovia.ad.server", s.url(""));
		return s;
	}

	/** Closes the port; the setting still points at it, so the library's requests are refused until it is cleared. */
	public void stop() {
		server.stop(0);
	}

	/** http://127.0.0.1:port followed by the path. */
	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public AdServer put(String path, String text) {
		return put(path, text.getBytes(StandardCharsets.UTF_8));
	}

	public AdServer put(String path, byte[] data) {
		bodies.put(path, data);
		return this;
	}

	/** Answers the path with this status and no body; 0 ends that. */
	public AdServer status(String path, int status) {
		if (status == 0) {
			statuses.remove(path);
		} else {
			statuses.put(path, status);
		}
		return this;
	}

	/** The next answer of the path breaks off after this many bytes of its body. */
	public AdServer breakOff(String path, int bytes) {
		breaks.put(path, bytes);
		return this;
	}

	public List<Request> requests(String path) {
		List<Request> found = new ArrayList<>();
		synchronized (requests) {
			for (Request r : requests) {
				if (r.path.equals(path)) {
					found.add(r);
				}
			}
		}
		return found;
	}

	/** Waits at most ms for the n-th request (from 1) of the path; null if it did not come. */
	public Request await(String path, int n, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		synchronized (requests) {
			while (requests(path).size() < n) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return null;
				}
				requests.wait(left);
			}
			return requests(path).get(n - 1);
		}
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String range = exchange.getRequestHeaders().getFirst("Range");
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Request request = new Request(exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(), range, body);
		if (request.param("i") != null && !request.param("i").equals(app)) {
			exchange.sendResponseHeaders(403, -1);
			exchange.close();
			return;
		}
		synchronized (requests) {
			requests.add(request);
			requests.notifyAll();
		}
		byte[] data = bodies.get(path);
		Integer status = statuses.get(path);
		if (status != null || data == null) {
			exchange.sendResponseHeaders(status != null ? status : 200, -1);
			exchange.close();
			return;
		}
		int start = 0;
		int end = data.length - 1;
		boolean partial = range != null && range.startsWith("bytes=");
		if (partial) {
			String[] bounds = range.substring(6).split("-", 2);
			start = Integer.parseInt(bounds[0]);
			if (!bounds[1].isEmpty()) {
				end = Math.min(end, Integer.parseInt(bounds[1]));
			}
			if (start >= data.length) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
				exchange.sendResponseHeaders(416, -1);
				exchange.close();
				return;
			}
			exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
		}
		int length = end - start + 1;
		Integer cut = breaks.remove(path);
		// A break: the body goes chunked, and the connection closes after the part with no end.
		exchange.sendResponseHeaders(partial ? 206 : 200, cut != null ? 0 : length == 0 ? -1 : length);
		OutputStream out = exchange.getResponseBody();
		out.write(data, start, cut != null ? Math.min(cut, length) : length);
		if (cut != null) {
			out.flush();
			throw new IOException("broken off");
		}
		exchange.close();
	}
}
