/*
 * Serves HTTP for tests on a free loopback port using the JDK server. Every request is queued
 * before the answer function runs, so take can hand it to the test thread even when answering
 * fails. base and url give the address to pass to the code under test, and close stops the server
 * at once.
 */
package com.norvabex.net.http;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/** A JDK HTTP server on 127.0.0.1 that records each request and answers it through a function. */
public final class LoopbackServer implements AutoCloseable {

	public record Request(String method, URI uri, Headers headers, byte[] body) {
		public String text() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	/** An answer; {@code headers} are name/value pairs. */
	public record Reply(int status, String contentType, byte[] body, String... headers) {
		public static Reply json(int status, String json, String... headers) {
			return new Reply(status, "application/json", json.getBytes(StandardCharsets.UTF_8), headers);
		}
	}

	private final HttpServer server;
	private final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();

	public LoopbackServer(Function<Request, Reply> answer) throws IOException {
		// Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			try {
				Request r = new Request(ex.getRequestMethod(), ex.getRequestURI(), ex.getRequestHeaders(),
						ex.getRequestBody().readAllBytes());
				requests.add(r);
				Reply reply = answer.apply(r);
				for (int i = 0; i < reply.headers().length; i += 2)
					ex.getResponseHeaders().add(reply.headers()[i], reply.headers()[i + 1]);
				ex.getResponseHeaders().add("Content-Type", reply.contentType());
				// A length of -1 tells the JDK server there is no body, and writing the empty
				// array then sends nothing.
				ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
				ex.getResponseBody().write(reply.body());
			}
			finally {
				// Closing the exchange in finally ends the response even if the answer function
				// throws.
				ex.close();
			}
		});
		server.start();
	}

	/** http://127.0.0.1:port */
	public String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public URL url(String path) throws IOException {
		return new URL(base() + path);
	}

	/** The next request the server received, waiting up to 10 s. */
	public Request take() throws InterruptedException {
		Request r = requests.poll(10, TimeUnit.SECONDS);
		// If nothing arrives in time the test fails with "no request" instead of getting null.
		assertNotNull(r, "no request");
		return r;
	}

	@Override
	public void close() {
		// A delay of 0 stops the server without waiting for exchanges still in progress.
		server.stop(0);
	}
}
