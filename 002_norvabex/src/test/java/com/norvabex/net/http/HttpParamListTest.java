/*
 * Writes parameters with HttpParamList's form encoder, parses the resulting query back through
 * parseFromUri and checks that a key with a space, a value with an ampersand and an empty value
 * all survive.
 */
package com.norvabex.net.http;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norvabex.net.DecodeException;

import java.net.URI;

import org.junit.jupiter.api.Test;

class HttpParamListTest {

	@Test
	void parsesTheQueryItsEncoderWrites() throws Exception {
		String query = new HttpParamList.Builder().param("a b", "x&y").param("empty", "").build().formUrlEncode(UTF_8);
		HttpParamList parsed = new HttpParamList.Builder().parseFromUri(URI.create("http://h/p?" + query), UTF_8).build();
		assertEquals("x&y", parsed.getValue("a b", true));
		assertEquals("", parsed.getValue("empty", true));
		// A pair holding two = signs is rejected with a DecodeException.
		assertThrows(DecodeException.class, () -> new HttpParamList.Builder().parseFromUri(URI.create("http://h/p?a=b=c")));
	}
}
