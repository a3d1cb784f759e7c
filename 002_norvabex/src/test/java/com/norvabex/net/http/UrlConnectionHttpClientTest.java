/*
 * Runs the HTTP client from HttpClientFactory against a LoopbackServer in the same JVM. Each
 * server is built from a function that maps the received request to a canned Reply. After each
 * call, server.take() hands back the request the server received, so a test checks both what went
 * over the wire and the parsed HttpResponse. The EclipsePlatform extension starts the platform
 * before the tests, each test has 60 seconds, and try-with-resources closes every server and
 * client at the end of its block.
 */
package com.norvabex.net.http;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norvabex.io.CountingMonitor;
import com.norvabex.net.http.LoopbackServer.Reply;
import com.norvabex.net.http.LoopbackServer.Request;
import com.norvabex.test.EclipsePlatform;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

@ExtendWith(EclipsePlatform.class)
@Timeout(60)
class UrlConnectionHttpClientTest {

	@Test
	void getAndPostRequests() throws Exception {
		// GET gets ISO-8859-1 text and every other method gets JSON, so this one server answers
		// both the GET and the POST below.
		try (LoopbackServer server = new LoopbackServer(r -> r.method().equals("GET")
				? new Reply(200, "text/plain; charset=ISO-8859-1", "café".getBytes(ISO_8859_1))
				: Reply.json(200, "{\"name\":\"Zoë\"}"));
				IHttpClient client = HttpClientFactory.createClient()) {
			HttpResponse get = client.getRequest(server.url("/hello?x=1"));
			Request g = server.take();
			assertEquals("GET /hello?x=1", g.method() + " " + g.uri());
			assertEquals(200, get.getStatusCode());
			// In ISO-8859-1 the é of "café" is a single byte, so the body reads back as "café"
			// only if it is decoded with the charset taken from Content-Type and not with the
			// UTF-8 fallback passed to getCharset.
			assertEquals("text/plain; charset=ISO-8859-1", get.getHeaders().getContentType(null).toString());
			assertEquals("ISO-8859-1", get.getHeaders().getCharset("UTF-8"));
			assertEquals("café", get.getBody());

			// Expected encoding, traced: the space in "a b" becomes +, & becomes %26, and ü is
			// encoded as its UTF-8 bytes %C3%BC. The pairs keep insertion order and are joined by
			// &, giving "a+b=x%26y&n=%C3%BC".
			HttpParamList params = new HttpParamList.Builder().param("a b", "x&y").param("n", "ü").build();
			HttpResponse post = client.postRequest(server.url("/form"), params);
			Request r = server.take();
			assertEquals("POST application/x-www-form-urlencoded", r.method() + " " + r.headers().getFirst("Content-Type"));
			assertEquals("a+b=x%26y&n=%C3%BC", r.text());
			// no charset in the answer: UTF-8
			assertEquals("{\"name\":\"Zoë\"}", post.getBody());
		}
	}

	@Test
	void uploadAndDownloadFilesWithProgress(@TempDir Path dir) throws Exception {
		// Seed 7 makes the 150,000 bytes the same on every run; this one array is uploaded,
		// downloaded plain, and downloaded gzip-compressed.
		byte[] data = new byte[150_000];
		new Random(7).nextBytes(data);
		Path src = Files.write(dir.resolve("up.zip"), data);
		String ok = "{\"ok\":true}";
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
			out.write(data);
		}
		// Routing: any POST gets the JSON ok answer, GET /gz gets the compressed bytes with
		// Content-Encoding gzip, and any other GET gets the raw data.
		try (LoopbackServer server = new LoopbackServer(r -> r.method().equals("POST") ? Reply.json(200, ok)
				: r.uri().getPath().equals("/gz") ? new Reply(200, "application/octet-stream", gz.toByteArray(), "Content-Encoding", "gzip")
				: new Reply(200, "application/octet-stream", data));
				IHttpClient client = HttpClientFactory.createClient()) {
			CountingMonitor up = new CountingMonitor();
			HttpResponse uploaded = client.uploadFile(src, HttpUtil.ZIP_CT, server.url("/upload"), up);
			Request r = server.take();
			assertEquals("application/zip", r.headers().getFirst("Content-Type"));
			assertArrayEquals(data, r.body());
			assertEquals(ok, uploaded.getBody());
			// the monitor also counts the answer it reads
			assertEquals(data.length + ok.length(), up.bytes);

			CountingMonitor down = new CountingMonitor();
			Path dst = dir.resolve("down.bin");
			HttpResponse got = client.getFileRequest(server.url("/file"), dst, down);
			assertEquals(HttpUtil.garmeDorDownloadUserAgent(), server.take().headers().getFirst("User-Agent"));
			assertEquals(200, got.getStatusCode());
			assertArrayEquals(data, Files.readAllBytes(dst));
			// The monitor's total and its byte count must both equal the 150,000 bytes written to
			// dst.
			assertEquals(data.length, down.total);
			assertEquals(data.length, down.bytes);

			// A null monitor is accepted, and the file must hold the original bytes, so the gzip
			// body has to be decoded before it is written.
			client.getFileRequest(server.url("/gz"), dst, null);
			assertArrayEquals(data, Files.readAllBytes(dst));
		}
	}

	@Test
	void errorOther2xxAndEmptyAnswersAreReturnedWithTheirBody() throws Exception {
		String json = "{\"ok\":false,\"message\":\"Fehlt\"}";
		// Every request gets a 404 with the unparsable Content-Type "bogus"; the client still
		// returns the response and its body.
		try (LoopbackServer server = new LoopbackServer(r -> new Reply(404, "bogus", json.getBytes()));
				IHttpClient client = HttpClientFactory.createClient()) {
			HttpResponse res = client.getRequest(server.url("/missing"));
			assertEquals(404, res.getStatusCode());
			assertEquals("Not Found", res.getStatusMessage());
			assertEquals(json, res.getBody());
			// an unparsable Content-Type gives the defaults
			assertEquals(HttpUtil.ZIP_CT, res.getHeaders().getContentType(HttpUtil.ZIP_CT));
			assertEquals("UTF-8", res.getHeaders().getCharset("UTF-8"));
		}
		// Routing: POST gets 200 with an empty body, /new gets 201 "made", and any other GET gets
		// 410 with an empty body.
		try (LoopbackServer server = new LoopbackServer(r -> r.method().equals("POST") ? new Reply(200, "text/plain", new byte[0])
				: r.uri().getPath().equals("/new") ? new Reply(201, "text/plain", "made".getBytes())
				: new Reply(410, "text/plain", new byte[0]));
				IHttpClient client = HttpClientFactory.createClient()) {
			HttpResponse res = client.getRequest(server.url("/new"));
			assertEquals(201, res.getStatusCode());
			assertEquals("made", res.getBody());
			// An empty builder sends a POST with no parameters; a zero-length answer reads as ""
			// and not null.
			assertEquals("", client.postRequest(server.url("/empty"), new HttpParamList.Builder().build()).getBody());
			// A 410 status with an empty body also reads as "" and does not throw.
			assertEquals("", client.getRequest(server.url("/gone")).getBody());
		}
	}
}
