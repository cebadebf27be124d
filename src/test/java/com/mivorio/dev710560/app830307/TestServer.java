package com.mivorio.dev710560.app830307;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An HTTP server on 127.0.0.1 for the tests: fixed bodies, error statuses, a held-back body. It
 * binds with SO_REUSEADDR, so it can take a port whose last connections are still closing.
 */
final class TestServer implements AutoCloseable {

	private static final class Response {
		final int status;
		final String type;
		final byte[] body;
		final boolean hold;

		Response(int status, String type, byte[] body, boolean hold) {
			this.status = status;
			this.type = type;
			this.body = body;
			this.hold = hold;
		}
	}

	final ServerSocket socket;
	/** Counted down to let a held-back body go. */
	final CountDownLatch release = new CountDownLatch(1);
	private final Map<String, Response> paths = new ConcurrentHashMap<>();
	private final Thread accept;

	TestServer() throws IOException {
		this(0);
	}

	TestServer(int port) throws IOException {
		socket = new ServerSocket();
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		accept = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						final Socket client = socket.accept();
						new Thread(new Runnable() {
							@Override
							public void run() {
								answer(client);
							}
						}).start();
					}
				} catch (IOException e) {
					// closed
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	String url(String path) {
		return "http://127.0.0.1:" + socket.getLocalPort() + path;
	}

	/** Serves body at path with the given status and type; with hold, the body waits for release. */
	TestServer serve(String path, int status, String type, byte[] body, boolean hold) {
		paths.put(path, new Response(status, type, body, hold));
		return this;
	}

	private void answer(Socket client) {
		try (Socket c = client) {
			BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
			String request = in.readLine();
			for (String header = in.readLine(); header != null && header.length() > 0; header = in.readLine()) {
				// not needed
			}
			Response r = request == null ? null : paths.get(request.split(" ")[1].split("\\?")[0]);
			if (r == null)
				r = new Response(404, "text/plain", new byte[0], false);
			OutputStream out = c.getOutputStream();
			out.write(("HTTP/1.0 " + r.status + " X\r\nContent-Type: " + r.type + "\r\nContent-Length: " + r.body.length
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			if (r.hold)
				release.await(10, TimeUnit.SECONDS);
			out.write(r.body);
		} catch (InterruptedException | IOException | RuntimeException e) {
			// the client went away
		}
	}

	@Override
	public void close() {
		release.countDown();
		try {
			socket.close();
			// the port is free only once the accepting thread has let go of the socket
			accept.join(5000);
		} catch (IOException | InterruptedException e) {
			// closed already
		}
	}
}
