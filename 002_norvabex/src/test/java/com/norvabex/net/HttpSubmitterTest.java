/*
 * Exercises HttpSubmitter's update check, download, telemetry, problem report, registration and
 * feedback calls against a LoopbackServer that plays back canned replies in order and records each
 * request. Each test queues exactly the replies its calls consume, then uses take to inspect what
 * was sent and message to read the IOException text of failing calls. Base URLs come from system
 * properties changed through set, and restoreProperties puts the earlier values back after each
 * test, so server ports do not leak into the next test.
 */
package com.norvabex.net;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvabex.io.CountingMonitor;
import com.norvabex.net.HttpSubmitter.PlatformFeedbackAttachment;
import com.norvabex.net.HttpSubmitter.PlatformFeedbackSubmitResult;
import com.norvabex.net.http.HttpParamList;
import com.norvabex.net.http.LoopbackServer;
import com.norvabex.net.http.LoopbackServer.Reply;
import com.norvabex.net.http.LoopbackServer.Request;
import com.norvabex.test.EclipsePlatform;
import com.norvabex.util.Architecture;
import com.norvabex.util.ModuleInfo;
import com.norvabex.util.OsFamily;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Version;

@ExtendWith(EclipsePlatform.class)
@Timeout(60)
class HttpSubmitterTest {

	/**
	 * Holds each property's value from before its first change in a test; null means it was unset,
	 * so it gets cleared afterwards instead of set.
	 */
	private final Map<String, String> saved = new HashMap<>();

	private void set(String key, String value) {
		// putIfAbsent keeps the first value seen, so changing the same key twice in a test still
		// restores what was there before the test.
		saved.putIfAbsent(key, System.getProperty(key));
		System.setProperty(key, value);
	}

	@AfterEach
	void restoreProperties() {
		// Runs after every test, including failed ones, so a changed user.home or base URL never
		// reaches the next test.
		saved.forEach((k, v) -> {
			if (v == null)
				System.clearProperty(k);
			else
				System.setProperty(k, v);
		});
	}

	/** A server answering with the given replies in turn. */
	private static LoopbackServer server(Reply... replies) throws IOException {
		// The queue is concurrent because the server handler polls it on the server's thread, not
		// on the test thread.
		Queue<Reply> queue = new ConcurrentLinkedQueue<>(List.of(replies));
		return new LoopbackServer(r -> queue.poll());
	}

	private static DownloadFile offer(URL url) {
		// A Linux x64 offer of version 2.6.0 whose download and notes URLs are both the given URL.
		return new DownloadFile("garmedor", "GarmeDor", new Version(2, 6, 0), OsFamily.Linux, Architecture.X64,
				Version.emptyVersion, new Date(), new Date(), url, url, "", null, false);
	}

	private static String arch() {
		// The expected arch depends on the machine running the test, so it goes through the same
		// normalizer instead of being written literally.
		return HttpSubmitter.normalizeUpdateApiArch(System.getProperty("os.arch"));
	}

	private static String message(Class<? extends Throwable> type, org.junit.jupiter.api.function.Executable call) {
		// assertThrows fails the test if the call returns normally or throws a different type.
		return assertThrows(type, call).getMessage();
	}

	@Test
	void updateCheckAsksTheServiceAndReadsTheOffer() throws Exception {
		try (LoopbackServer server = server(Reply.json(200, "{\"updateAvailable\":true,\"latestVersion\":\"2.6.0\","
				+ "\"latestVersionCode\":20600,\"downloadUrl\":\"http://127.0.0.1/files/GarmeDor-2.6.0.zip\","
				+ "\"checksum\":\"abc\",\"forceUpdate\":true}"))) {
			set(HttpSubmitter.UPDATE_BASE_URL_PROPERTY, server.base());
			// updateBaseUrl gives the loopback address here because the property was set to it
			// just above.
			Set<DownloadFile> updates = HttpSubmitter.getDWUpdates(ModuleInfo.getCurrent(),
					new URL(HttpSubmitter.updateBaseUrl()), "K 1");
			Request r = server.take();
			assertEquals("GET /api/updates", r.method() + " " + r.uri().getPath());
			// The current module's version becomes the code 20501, and the space in the licence
			// key is form-encoded as a plus sign.
			assertEquals("product=garmedor&version=20501&os=linux&arch=" + arch() + "&licence=K+1", r.uri().getRawQuery());
			assertEquals(1, updates.size());
			DownloadFile f = updates.iterator().next();
			// latestVersion, checksum and forceUpdate become the offer's version, hash and force
			// flag, and downloadUrl becomes its URL.
			assertEquals("garmedor 2.6.0 abc true", f.getModuleId() + " " + f.getFileVersion() + " " + f.getFileHash() + " " + f.isForceUpdate());
			assertEquals("http://127.0.0.1/files/GarmeDor-2.6.0.zip", f.getDownloadUrl().toString());
		}
	}

	@Test
	void updateCheckAnswersWithoutOfferOrInError() throws Exception {
		String url = ",\"downloadUrl\":\"http://127.0.0.1/x.zip\"}";
		// Replies are consumed one per call below, in order: no update, an ok:false error, a
		// missing version code, an unparseable version, an empty object and an HTTP 503.
		try (LoopbackServer server = server(Reply.json(200, "{\"updateAvailable\":false}"),
				Reply.json(200, "{\"ok\":false,\"message\":\"Unknown product\"}"),
				Reply.json(200, "{\"updateAvailable\":true,\"latestVersion\":\"2.6.0\"" + url),
				Reply.json(200, "{\"updateAvailable\":true,\"latestVersion\":\"2.x\",\"latestVersionCode\":1" + url),
				Reply.json(200, "{}"),
				Reply.json(503, "{\"ok\":false,\"message\":\"Maintenance\"}"))) {
			ModuleInfo m = new ModuleInfo("garmedor", new Version(2, 5, 1), OsFamily.Mac, Architecture.ARM64, Version.emptyVersion);
			URL base = server.url("/ignored");
			// The overload without a licence sends no licence parameter, and Mac on ARM64 maps to
			// os=mac and arch=arm64.
			assertTrue(HttpSubmitter.getDWUpdates(m, base).isEmpty());
			assertEquals("product=garmedor&version=20501&os=mac&arch=arm64", server.take().uri().getRawQuery());
			assertEquals("Server returns an error: Unknown product", message(IOException.class, () -> HttpSubmitter.getDWUpdates(m, base)));
			// Errors about missing fields are only checked for naming the field, not for their
			// full wording.
			assertTrue(message(IOException.class, () -> HttpSubmitter.getDWUpdates(m, base)).contains("\"latestVersionCode\""));
			assertEquals("Update response: invalid version string: 2.x", message(IOException.class, () -> HttpSubmitter.getDWUpdates(m, base)));
			assertTrue(message(IOException.class, () -> HttpSubmitter.getDWUpdates(m, base)).contains("\"updateAvailable\""));
			// With an error status the message puts the status code before the server's message,
			// unlike the ok:false reply with status 200.
			assertEquals("Server returns an error: 503 Maintenance", message(IOException.class, () -> HttpSubmitter.getDWUpdates(m, base)));
		}
	}

	@Test
	void versionCodesApiNamesAndTelemetryBody() {
		// The three parts are weighted as 2*10000 + 5*100 + 1 = 20501, and the qualifier after
		// them does not change the code.
		assertEquals(20501, HttpSubmitter.toVersionCode("2.5.1.v2024"));
		// A non-numeric middle part is expected to give 10200, and an empty string gives 0.
		assertEquals(10200, HttpSubmitter.toVersionCode("1.x.2"));
		assertEquals(0, HttpSubmitter.toVersionCode(""));
		assertEquals(List.of("windows", "mac", "linux", "linux"),
				Stream.of("Win", "Darwin", "solaris", null).map(HttpSubmitter::normalizeUpdateApiOs).toList());
		assertEquals(List.of("arm64", "x64", "x64", "x64"),
				Stream.of("AARCH64", "amd64", "ppc64", null).map(HttpSubmitter::normalizeUpdateApiArch).toList());
		ModuleInfo m = new ModuleInfo("p", new Version(1, 2, 3), OsFamily.Windows, Architecture.X64, Version.emptyVersion);
		// With no offer the body reports updateAvailable false and an explicit JSON null for the
		// offered version; version 1.2.3 becomes 10203.
		assertEquals(JsonParser.parseString("{\"product\":\"p\",\"version\":10203,\"os\":\"windows\",\"arch\":\"x64\","
				+ "\"updateAvailable\":false,\"offeredVersion\":null}"), HttpSubmitter.updateCheckTelemetryBody(m, null, null));
	}

	@Test
	void downloadStoresTheServedBytesInDownloads(@TempDir Path home) throws Exception {
		// Seeded random bytes give reproducible binary content, so any altered byte shows in the
		// comparison.
		byte[] data = new byte[200_000];
		new Random(3).nextBytes(data);
		// With a Downloads folder under the temporary home, the file is expected there rather than
		// in the home folder itself.
		Files.createDirectory(home.resolve("Downloads"));
		set("user.home", home.toString());
		try (LoopbackServer server = server(new Reply(200, "application/zip", data),
				Reply.json(404, "{\"ok\":false,\"message\":\"Gone\"}"))) {
			CountingMonitor pm = new CountingMonitor();
			Path file = HttpSubmitter.downloadDWUpdate(offer(server.url("/files/GarmeDor-2.6.0.zip")), pm);
			assertEquals(home.resolve("Downloads/GarmeDor-2.6.0.zip"), file);
			assertArrayEquals(data, Files.readAllBytes(file));
			// The monitor gets the full length both as the announced total and as the bytes
			// counted.
			assertEquals(data.length, pm.total);
			assertEquals(data.length, pm.bytes);
			// The queued 404 reply ends the second download with the status in the message; a null
			// monitor is accepted.
			assertTrue(message(IOException.class, () -> HttpSubmitter.downloadDWUpdate(offer(server.url("/old.zip")), null))
					.startsWith("Server returns an error: 404"));
		}
	}

	@Test
	void telemetryPostsJsonToTheUpdateBase() throws Exception {
		try (LoopbackServer server = server(Reply.json(200, "{}"), Reply.json(200, "{}"))) {
			set(HttpSubmitter.UPDATE_BASE_URL_PROPERTY, server.base());
			DownloadFile offer = offer(new URL("http://127.0.0.1/GarmeDor-2.6.0.zip"));
			HttpSubmitter.postUpdateCheckTelemetryAsync(new URL(HttpSubmitter.updateBaseUrl()), ModuleInfo.getCurrent(), offer, "K");
			// The post is asynchronous, so take waits up to ten seconds for the request to arrive.
			Request check = server.take();
			assertEquals("POST /api/updates/check application/json", check.method() + " " + check.uri() + " " + check.headers().getFirst("Content-Type"));
			// This call takes no base URL, yet reaches the loopback server, which only the
			// property set above points to.
			HttpSubmitter.postUpdateDownloadStartTelemetryAsync(offer);
			Request download = server.take();
			assertEquals("/api/updates/download", download.uri().toString());
			// The body takes version 20600 from the offer's 2.6.0, while its arch matches the
			// running machine's normalized arch.
			assertEquals(JsonParser.parseString("{\"product\":\"garmedor\",\"version\":20600,\"os\":\"linux\",\"arch\":\"" + arch() + "\"}"),
					JsonParser.parseString(download.text()));
		}
	}

	@Test
	void problemReportUploadsAZipWithTheMessage(@TempDir Path dir) throws Exception {
		// The log tree contains a lock file and a file three folders deep, and neither should
		// reach the archive.
		Files.createDirectories(dir.resolve("logs/sub/deeper/deepest"));
		Files.writeString(dir.resolve("logs/dw.log"), "log");
		Files.writeString(dir.resolve("logs/dw.log.lck"), "");
		Files.writeString(dir.resolve("logs/sub/deeper/b.txt"), "b");
		Files.writeString(dir.resolve("logs/sub/deeper/deepest/c.txt"), "too deep");
		Path single = Files.writeString(dir.resolve("report.txt"), "r");
		try (LoopbackServer server = server(Reply.json(200, "{\"ok\":true}"), Reply.json(200, "{\"ok\":false,\"message\":\"Too large\"}"))) {
			Set<File> files = new LinkedHashSet<>(List.of(dir.resolve("logs").toFile(), single.toFile()));
			// A null last argument is accepted, and the user message becomes a text entry of its
			// own in the zip.
			HttpSubmitter.submitFiles(files, server.url("/report"), "It crashed", null);
			Request r = server.take();
			assertEquals("POST application/zip", r.method() + " " + r.headers().getFirst("Content-Type"));
			Map<String, String> entries = new TreeMap<>();
			try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(r.body()))) {
				for (ZipEntry e; (e = zip.getNextEntry()) != null;)
					entries.put(e.getName().replaceFirst("^UserMessage_.*\\.txt$", "UserMessage.txt"), new String(zip.readAllBytes(), UTF_8));
			}
			// Files under the logs folder are named relative to it and the single file by its name
			// alone, while the lock file and the deepest file are left out.
			assertEquals(Map.of("dw.log", "log", "sub/deeper/b.txt", "b", "report.txt", "r", "UserMessage.txt", "It crashed"), entries);
			// The second reply has ok false, so the same upload fails with the server's message.
			assertEquals("Server returns an error: Too large", message(IOException.class, () -> HttpSubmitter.submitFiles(files, server.url("/report"), null, null)));
			// A non-HTTP URL is refused with an IllegalArgumentException rather than an
			// IOException.
			assertThrows(IllegalArgumentException.class, () -> HttpSubmitter.submitFiles(files, new URL("ftp://127.0.0.1/r"), null, null));
		}
	}

	@Test
	void registrationFormAndItsErrors() throws Exception {
		try (LoopbackServer server = server(Reply.json(200, "{\"ok\":true}"), Reply.json(400, "{\"ok\":false,\"message\":\"Email taken\"}"),
				new Reply(200, "text/html", "<html>".getBytes()))) {
			// The plus sign and the non-ASCII letter check that form encoding survives a round
			// trip.
			HttpParamList params = new HttpParamList.Builder().param("email", "a+b@example.com").param("name", "Zoë").build();
			HttpSubmitter.postRequest(server.url("/register"), params);
			Request r = server.take();
			assertEquals("POST application/x-www-form-urlencoded", r.method() + " " + r.headers().getFirst("Content-Type"));
			Map<String, String> form = new HashMap<>();
			for (String pair : r.text().split("&"))
				form.put(URLDecoder.decode(pair.split("=")[0], UTF_8), URLDecoder.decode(pair.split("=")[1], UTF_8));
			assertEquals(Map.of("email", "a+b@example.com", "name", "Zoë"), form);
			// A 400 reply with a JSON message fails the call with both the status and the message.
			assertEquals("Server returns an error: 400 Email taken", message(IOException.class, () -> HttpSubmitter.postRequest(server.url("/register"), params)));
			// A 200 reply that is not JSON fails with a parse error instead of counting as
			// success.
			assertTrue(message(IOException.class, () -> HttpSubmitter.postRequest(server.url("/register"), params)).startsWith("Cannot parse server response"));
		}
	}

	/** The parts of a multipart body as "name filename type: content". */
	private static List<String> parts(Request r) {
		// The boundary is whatever follows boundary= in the Content-Type header.
		String boundary = r.headers().getFirst("Content-Type").replaceFirst(".*boundary=", "");
		// The groups capture the field name, the optional file name, the optional part type and
		// the content up to its closing CRLF; a missing optional group prints as null.
		Pattern part = Pattern.compile("name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?(?:\r\nContent-Type: ([^\r]*))?\r\n\r\n(.*)\r\n", Pattern.DOTALL);
		List<String> parts = new ArrayList<>();
		// ISO-8859-1 maps each byte to one character, so bytes that are not valid UTF-8 cannot
		// disturb the split.
		for (String text : new String(r.body(), ISO_8859_1).split("--" + boundary)) {
			Matcher m = part.matcher(text);
			// The preamble and the closing "--" segment carry no part header and are skipped.
			if (m.find())
				parts.add(m.group(1) + " " + m.group(2) + " " + m.group(3) + ": " + m.group(4));
		}
		return parts;
	}

	@Test
	void feedbackSubmitThenAttachments(@TempDir Path dir) throws Exception {
		// The submit reply gives the request id only in an x-request-id header, and the second
		// reply answers the attachment upload.
		try (LoopbackServer server = server(Reply.json(200, "{\"id\":42,\"uploadToken\":\"tok\"}", "x-request-id", "rid-7"),
				Reply.json(200, "{\"ok\":true,\"count\":2}"))) {
			set(HttpSubmitter.PLATFORM_API_BASE_PROPERTY, server.base() + "/api");
			JsonObject body = new JsonObject();
			body.addProperty("message", "Grüße");
			// The JSON body, non-ASCII text included, must arrive unchanged.
			PlatformFeedbackSubmitResult result = HttpSubmitter.postPlatformFeedbackSubmit(body);
			assertEquals("42 tok rid-7", result.id + " " + result.uploadToken + " " + result.requestId);
			Request s = server.take();
			assertEquals("/api/feedback/submit", s.uri().toString());
			assertEquals(body, JsonParser.parseString(s.text()));

			List<PlatformFeedbackAttachment> files = new ArrayList<>();
			// tool.exe is in the list but must not appear in the upload.
			for (String name : List.of("notes.txt", "tool.exe", "dw.log.1"))
				files.add(new PlatformFeedbackAttachment(Files.writeString(dir.resolve(name), "in " + name), name, "text/plain"));
			HttpSubmitter.postPlatformFeedbackAttachments(result, files);
			Request a = server.take();
			// The upload goes to the id from the submit result and repeats its token and request
			// id as headers.
			assertEquals("/api/feedback/42/attachments tok rid-7", a.uri() + " " + a.headers().getFirst("x-upload-token") + " " + a.headers().getFirst("x-request-id"));
			// The token also travels as a plain form field ahead of the files, and the remaining
			// attachments keep their order.
			assertEquals(List.of("uploadToken null null: tok", "files notes.txt text/plain: in notes.txt", "files dw.log.1 text/plain: in dw.log.1"), parts(a));
		}
	}

	@Test
	void feedbackErrorsAndAttachmentFilter(@TempDir Path dir) throws Exception {
		// Four replies in order: a submit with the request id in the body, a 413 for the upload, a
		// submit without a token, and a plain-text 500.
		try (LoopbackServer server = server(Reply.json(200, "{\"id\":1,\"uploadToken\":\"t\",\"requestId\":\"rid-b\"}"),
				Reply.json(413, "{\"ok\":false}"), Reply.json(200, "{\"id\":2}"), new Reply(500, "text/plain", "down".getBytes()))) {
			set(HttpSubmitter.PLATFORM_API_BASE_PROPERTY, server.base());
			PlatformFeedbackSubmitResult result = HttpSubmitter.postPlatformFeedbackSubmit(new JsonObject());
			// With no header present, the request id is read from the response body.
			assertEquals("rid-b", result.requestId);
			assertEquals("/feedback/submit", server.take().uri().toString());
			Path exe = Files.writeString(dir.resolve("a.exe"), "x");
			// A list holding only an .exe sends nothing; a request here would have taken the 413
			// reply that the PNG upload below receives.
			HttpSubmitter.postPlatformFeedbackAttachments(result, List.of(new PlatformFeedbackAttachment(exe, "a.exe", "x/y")));
			Path png = Files.writeString(dir.resolve("A.PNG"), "x");
			// The upper-case .PNG passes the filter, and an error status puts the code and the raw
			// body into the message.
			assertEquals("Attachment upload HTTP 413: {\"ok\":false}", message(IOException.class,
					() -> HttpSubmitter.postPlatformFeedbackAttachments(result, List.of(new PlatformFeedbackAttachment(png, "A.PNG", "image/png")))));
			assertEquals("/feedback/1/attachments", server.take().uri().toString());
			// A response with an id but no uploadToken is treated as invalid.
			assertEquals("Invalid feedback submit response: missing uploadToken", message(IOException.class, () -> HttpSubmitter.postPlatformFeedbackSubmit(new JsonObject())));
			// A non-JSON error body is quoted as it is, after the status.
			assertEquals("HTTP 500: down", message(IOException.class, () -> HttpSubmitter.postPlatformFeedbackSubmit(new JsonObject())));
			// The filter ignores the case of extensions and accepts numbered rotated logs, while
			// the log's lock file is refused.
			assertTrue(HttpSubmitter.isAllowedAttachment("shot.JPEG") && HttpSubmitter.isAllowedAttachment("dw.log.12"));
			assertFalse(HttpSubmitter.isAllowedAttachment("dw.log.lck"));
		}
	}
}
