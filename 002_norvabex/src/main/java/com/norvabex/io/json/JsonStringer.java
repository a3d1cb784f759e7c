/*
 * A JsonWriter that collects output in a StringWriter; toString returns the text only when mode is
 * 'd' and null otherwise.
 */
package com.norvabex.io.json;

import java.io.StringWriter;

public class JsonStringer extends JsonWriter {
	
	public JsonStringer() {
		super(new StringWriter());
	}
	
	@Override
	public String toString() {
		return mode == 'd' ? this.writer.toString() : null;
	}
}
