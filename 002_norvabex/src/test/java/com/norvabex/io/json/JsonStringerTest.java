/*
 * Builds a JSON object holding an array through JsonStringer's chained calls, and checks that
 * toString yields null until the outer object is closed and compact JSON after that.
 */
package com.norvabex.io.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class JsonStringerTest {

	@Test
	void writesObjectWithArray() {
		JsonStringer json = new JsonStringer();
		json.object().key("name").value("a \"b\"").key("list").array().value(1).value(true).endArray();
		assertNull(json.toString());
		json.endObject();
		assertEquals("{\"name\":\"a \\\"b\\\"\",\"list\":[1,true]}", json.toString());
	}

}
