/*
 * Stand-in for the live-stream server that the playlists' stream items point at (a SHOUTcast v1
 * server): it answers on 127.0.0.1 at the port that the playlists name (8765). /7.html gives the
 * stream's status as SHOUTcast does ("current,status,peak,max,unique,bitrate,title"), counted from
 * the listeners it really serves; any other path is the stream: a second of silence as WAV.
 * Start it with "java -cp target/classes com.mivorio.dev710560.app830307.StreamServer [port]".
 */
package com.mivorio.dev710560.app830307;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public final class StreamServer implements AutoCloseable {

	/** The port that the playlists' stream URLs name. */
	public static final int PORT = 8765;
	private static final int SAMPLE_RATE = 8000;

	private final ServerSocket socket;
	private final Thread accept;
	private final String title;
	private final int maxListeners;
	private final Set<InetAddress> clients = new HashSet<>();
	private int current;
	private int peak;

	public StreamServer(int port, String title, int maxListeners) throws IOException {
		this.socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		this.title = title;
		this.maxListeners = maxListeners;
		accept = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						final Socket client = socket.accept();
						new Thread(new Runnable() {
							@Override
							public void run() {
								serve(client);
							}
						}).start();
					}
				} catch (IOException e) {
					// closed
				}
			}
		}, "StreamServer");
		accept.setDaemon(true);
		accept.start();
	}

	public static void main(String[] args) throws IOException {
		new StreamServer(args.length > 0 ? Integer.parseInt(args[0]) : PORT, "Test tone", 32);
	}

	private void serve(Socket client) {
		try (Socket c = client) {
			BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
			String request = in.readLine();
			for (String header = in.readLine(); header != null && header.length() > 0; header = in.readLine()) {
				// headers are not needed
			}
			OutputStream out = c.getOutputStream();
			if (request != null && request.split(" ")[1].startsWith("/7.html")) {
				byte[] page = ("<html><body>" + status() + "</body></html>").getBytes(StandardCharsets.ISO_8859_1);
				out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nContent-Length: " + page.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.write(page);
				return;
			}
			synchronized (this) {
				clients.add(c.getInetAddress());
				peak = Math.max(peak, ++current);
			}
			try {
				byte[] audio = silence();
				out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/wav\r\nicy-name: " + title + "\r\nContent-Length: " + audio.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.write(audio);
			} finally {
				synchronized (this) {
					current--;
				}
			}
		} catch (IOException | RuntimeException e) {
			// the client went away or sent no request
		}
	}

	/** current listeners, status (1: online), peak, max, unique, bitrate in kbit/s, song title */
	synchronized String status() {
		return current + ",1," + peak + "," + maxListeners + "," + clients.size() + "," + SAMPLE_RATE * 8 / 1000 + "," + title;
	}

	/** One second of 8-bit mono silence in a WAV file. */
	private static byte[] silence() {
		ByteBuffer wav = ByteBuffer.allocate(44 + SAMPLE_RATE).order(ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + SAMPLE_RATE).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
				.putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE)
				.putShort((short) 1).putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(SAMPLE_RATE);
		for (int i = 0; i < SAMPLE_RATE; i++)
			wav.put((byte) 0x80);
		return wav.array();
	}

	@Override
	public void close() throws IOException {
		socket.close();
		// the port is free only once the accepting thread has let go of the socket
		try {
			accept.join(5000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
