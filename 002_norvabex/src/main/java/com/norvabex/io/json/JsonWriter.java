package com.norvabex.io.json;

import org.json.JSONWriter;

/**
 * Writes JSON text to an {@link Appendable}; see org.json's {@link JSONWriter}.
 */
public class JsonWriter extends JSONWriter {

	public JsonWriter(Appendable writer) {
		super(writer);
	}

}
