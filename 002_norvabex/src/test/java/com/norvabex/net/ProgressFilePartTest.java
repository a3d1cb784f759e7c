/*
 * Posts a file with Apache Commons HttpClient as a multipart body built from one ProgressFilePart.
 * It checks the part headers, the content, the bytes reported to a CountingMonitor, and the
 * refusal of an empty file. The post helper builds and runs the request against a LoopbackServer
 * and always releases the connection afterwards.
 */
package com.norvabex.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvabex.io.CountingMonitor;
import com.norvabex.net.http.LoopbackServer;
import com.norvabex.net.http.LoopbackServer.Reply;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(60)
class ProgressFilePartTest {

	private static int post(LoopbackServer server, File file, CountingMonitor pm) throws Exception {
		PostMethod post = new PostMethod(server.url("/multipart").toString());
		try {
			// No retries are allowed, so a failed send surfaces once and the server never records
			// a repeated request.
			post.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, new DefaultHttpMethodRetryHandler(0, false));
			// The charset argument shows up in the part's Content-Type, as the assertion below
			// expects.
			post.setRequestEntity(new MultipartRequestEntity(new Part[] { new ProgressFilePart(file, "text/plain", "UTF-8", pm) }, post.getParams()));
			return new HttpClient().executeMethod(post);
		}
		finally {
			post.releaseConnection();
		}
	}

	@Test
	void sendsTheFileAsAPartWithProgress(@TempDir Path dir) throws Exception {
		File file = Files.writeString(dir.resolve("report.txt"), "hello part").toFile();
		CountingMonitor pm = new CountingMonitor();
		try (LoopbackServer server = new LoopbackServer(r -> Reply.json(200, "{\"ok\":true}"))) {
			assertEquals(200, post(server, file, pm));
			String body = server.take().text();
			// Both the part's name and its file name come from the file's name.
			assertTrue(body.contains("name=\"report.txt\"; filename=\"report.txt\"\r\nContent-Type: text/plain; charset=UTF-8"), body);
			assertTrue(body.contains("\r\n\r\nhello part\r\n--"), body);
			// "hello part" is ten bytes, and all of them are reported to the monitor.
			assertEquals(10, pm.bytes);

			File empty = Files.writeString(dir.resolve("empty.txt"), "").toFile();
			// An empty file fails with an IOException instead of being sent as an empty part.
			assertEquals("Try to upload empty file", assertThrows(IOException.class, () -> post(server, empty, pm)).getMessage());
		}
	}
}
