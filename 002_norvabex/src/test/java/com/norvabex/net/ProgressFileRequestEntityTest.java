/*
 * Sends a binary file as a raw POST body through ProgressFileRequestEntity. It checks that the
 * server receives the exact bytes with the given type and a declared length, and that the monitor
 * counts every byte under a single item.
 */
package com.norvabex.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.norvabex.io.CountingMonitor;
import com.norvabex.net.http.LoopbackServer;
import com.norvabex.net.http.LoopbackServer.Reply;
import com.norvabex.net.http.LoopbackServer.Request;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

@Timeout(60)
class ProgressFileRequestEntityTest {

	@Test
	void sendsTheFileWithProgress(@TempDir Path dir) throws Exception {
		byte[] data = new byte[100_000];
		// Seeded random bytes make any altered or dropped byte show in the comparison.
		new Random(5).nextBytes(data);
		File file = Files.write(dir.resolve("data.bin"), data).toFile();
		CountingMonitor pm = new CountingMonitor();
		try (LoopbackServer server = new LoopbackServer(r -> Reply.json(200, "{\"ok\":true}"))) {
			PostMethod post = new PostMethod(server.url("/raw").toString());
			try {
				post.setRequestEntity(new ProgressFileRequestEntity(file, "application/octet-stream", pm));
				assertEquals(200, new HttpClient().executeMethod(post));
			}
			finally {
				post.releaseConnection();
			}
			Request r = server.take();
			// A Content-Length equal to the file size shows that the entity declares its length up
			// front rather than using chunked transfer.
			assertEquals("application/octet-stream " + data.length, r.headers().getFirst("Content-Type") + " " + r.headers().getFirst("Content-Length"));
			assertArrayEquals(data, r.body());
			assertEquals(data.length, pm.bytes);
			assertEquals(1, pm.items);
		}
	}
}
