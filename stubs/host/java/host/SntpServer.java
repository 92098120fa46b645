// Stand-in for the SNTP time server the engine names in JniGetAsyncUTC(host): answers client queries on 127.0.0.1 with this machine's clock.
package host;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/** A run or test starts one and hands {@link #host()} ("127.0.0.1:port") to Striker1945II.JniGetAsyncUTC. */
public class SntpServer implements Closeable {
	private static final long OFFSET_1900_TO_1970 = 2208988800L;
	private final DatagramSocket socket;

	/** Listens on 127.0.0.1:port (0: a free port). */
	public SntpServer(int port) throws IOException {
		socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::serve, "sntp-server");
		t.setDaemon(true);
		t.start();
	}

	public String host() {
		return "127.0.0.1:" + socket.getLocalPort();
	}

	private void serve() {
		byte[] in = new byte[48];
		while (!socket.isClosed()) {
			try {
				DatagramPacket query = new DatagramPacket(in, in.length);
				socket.receive(query);
				if (query.getLength() < 48 || (in[0] & 7) != 3) continue; // only client (mode 3) queries
				long now = System.currentTimeMillis();
				byte[] out = new byte[48];
				out[0] = (byte) ((in[0] & 0x38) | 4); // LI 0, the client's version, mode 4 (server)
				out[1] = 1; // stratum 1: its own clock
				System.arraycopy("LOCL".getBytes(), 0, out, 12, 4);
				System.arraycopy(in, 40, out, 24, 8); // originate = the client's transmit time
				timestamp(out, 16, now);
				timestamp(out, 32, now);
				timestamp(out, 40, now);
				socket.send(new DatagramPacket(out, out.length, query.getSocketAddress()));
			} catch (IOException e) {
				// closed, or a client gone: serve the next query
			}
		}
	}

	/** NTP timestamp: seconds since 1900 and a 32-bit fraction, big-endian. */
	private static void timestamp(byte[] b, int at, long millis) {
		long seconds = millis / 1000 + OFFSET_1900_TO_1970;
		long fraction = (millis % 1000) * 0x100000000L / 1000;
		for (int i = 0; i < 4; i++) {
			b[at + 3 - i] = (byte) (seconds >> (8 * i));
			b[at + 7 - i] = (byte) (fraction >> (8 * i));
		}
	}

	@Override
	public void close() {
		socket.close();
	}

	/** Serves until stopped: java -cp target/test-classes host.SntpServer [port] */
	public static void main(String[] args) throws Exception {
		SntpServer server = new SntpServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("SNTP on " + server.host());
		Thread.currentThread().join();
	}
}
