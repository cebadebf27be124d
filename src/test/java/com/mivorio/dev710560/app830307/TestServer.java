package com.mivorio.dev710560.app830307;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** An HTTP server on 127.0.0.1 for the tests: fixed bodies, error statuses, a held-back body. */
final class TestServer implements AutoCloseable {

	final HttpServer server;
	/** Counted down to let a held-back body go. */
	final CountDownLatch release = new CountDownLatch(1);

	TestServer() throws IOException {
		this(0);
	}

	TestServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.start();
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Serves body at path with the given status and type; with hold, the body waits for release. */
	TestServer serve(String path, final int status, final String type, final byte[] body, final boolean hold) {
		server.createContext(path, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				exchange.getResponseHeaders().add("Content-Type", type);
				exchange.sendResponseHeaders(status, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					if (hold)
						release.await(10, TimeUnit.SECONDS);
					out.write(body);
				} catch (InterruptedException | IOException e) {
					// the client went away
				}
			}
		});
		return this;
	}

	@Override
	public void close() {
		release.countDown();
		server.stop(0);
	}
}
