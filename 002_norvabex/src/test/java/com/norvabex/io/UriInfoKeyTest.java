/*
 * Checks UriInfoKey's short JSON names and script names, and that each key writes and reads its
 * own value inside a state file; booleans are written as 1 or 0 and read back from either numbers
 * or JSON booleans.
 */
package com.norvabex.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class UriInfoKeyTest {

	@Test
	void keysWriteAndReadTheirValuesInAStateFile() throws Exception {
		assertSame(UriInfoKey.PASSIVE_MODE, UriInfoKey.fromJson("pm"));
		assertSame(UriInfoKey.PASSIVE_MODE, UriInfoKey.fromScript("passiveMode"));
		assertEquals("username", UriInfoKey.fromJson("un").toScript());

		StringWriter out = new StringWriter();
		JsonWriter jw = new JsonWriter(out);
		jw.beginObject().name(StateKey.URI).value("ftp://host/").name(StateKey.URI_INFOS).beginObject();
		// Each toJsonWriter call is expected to write both the short name and the value, which is
		// why no name() call comes before it.
		UriInfoKey.USERNAME.toJsonWriter(jw, "bob");
		UriInfoKey.PASSIVE_MODE.toJsonWriter(jw, true);
		UriInfoKey.EXPLICIT_MODE.toJsonWriter(jw, false);
		jw.endObject().endObject().close();
		assertEquals("{\"uri\":\"ftp://host/\",\"io\":{\"un\":\"bob\",\"pm\":1,\"em\":0}}", out.toString());

		// Swapping 0 for the literal true checks that the reader accepts a JSON boolean as well as
		// the 1/0 it writes; em therefore reads back as true.
		JsonReader jr = new JsonReader(new StringReader(out.toString().replace("\"em\":0", "\"em\":true")));
		jr.beginObject();
		// The uri name and its value are skipped to reach the nested io section.
		jr.nextName();
		jr.skipValue();
		assertEquals(StateKey.URI_INFOS, jr.nextName());
		Map<UriInfoKey, Object> read = new LinkedHashMap<>();
		jr.beginObject();
		while (jr.hasNext()) {
			UriInfoKey key = UriInfoKey.fromJson(jr.nextName());
			read.put(key, key.fromJsonReader(jr));
		}
		assertEquals(Map.of(UriInfoKey.USERNAME, "bob", UriInfoKey.PASSIVE_MODE, true, UriInfoKey.EXPLICIT_MODE, true),
				read);
	}

	@Test
	void unknownNamesAndNullValues() {
		// An unknown short name is expected to fail with AssertionError, and writing a null value
		// with NullPointerException.
		assertThrows(AssertionError.class, () -> UriInfoKey.fromJson("nope"));
		assertThrows(NullPointerException.class,
				() -> UriInfoKey.TITLE.toJsonWriter(new JsonWriter(new StringWriter()), null));
	}

}
