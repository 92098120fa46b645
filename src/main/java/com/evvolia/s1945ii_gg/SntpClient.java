package com.evvolia.s1945ii_gg;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

// SNTP 서버에 현재 시각(UTC)을 물어 nativeReceiveUTC(초) 로 넘긴다. host 는 "이름" 또는 "이름:포트"
// 응답이 없거나 잘못되면 아무것도 보내지 않는다
public class SntpClient implements Runnable {
	private static final int NTP_PORT = 123;
	private static final int NTP_PACKET_SIZE = 48;
	private static final int TIMEOUT = 5000;
	// 1900-01-01 부터 1970-01-01 까지의 초
	private static final long OFFSET_1900_TO_1970 = 2208988800L;

	private final String host;

	public SntpClient(String host) {
		this.host = host;
	}

	@Override
	public void run() {
		DatagramSocket socket = null;
		try {
			String name = host;
			int port = NTP_PORT;
			int colon = host.lastIndexOf(':');
			if ( colon > 0 ) {
				name = host.substring(0, colon);
				port = Integer.parseInt(host.substring(colon + 1));
			}
			socket = new DatagramSocket();
			socket.setSoTimeout(TIMEOUT);
			byte[] buffer = new byte[NTP_PACKET_SIZE];
			buffer[0] = 0x1B;	// LI 0, 버전 3, 모드 3 (클라이언트)
			socket.send(new DatagramPacket(buffer, buffer.length, InetAddress.getByName(name), port));
			DatagramPacket response = new DatagramPacket(buffer, buffer.length);
			socket.receive(response);
			int mode = buffer[0] & 0x7;
			int stratum = buffer[1] & 0xff;
			// 서버의 송신 시각(transmit timestamp)의 초 부분
			long seconds = 0;
			for ( int i=40; i<44; i++ )
				seconds = (seconds << 8) | (buffer[i] & 0xff);
			// 모드 4(서버)가 아니거나, 거절(stratum 0)이거나, 송신 시각이 없으면 잘못된 응답
			if ( response.getLength() < NTP_PACKET_SIZE || mode != 4 || stratum == 0 || seconds == 0 ) {
				Log.d("SntpClient", "bad response from " + host);
				return;
			}
			Striker1945II.nativeReceiveUTC( (int) (seconds - OFFSET_1900_TO_1970) );
		} catch ( Exception e ) {
			Log.d("SntpClient", "no time from " + host + ": " + e);
		} finally {
			if ( socket != null )
				socket.close();
		}
	}
}
