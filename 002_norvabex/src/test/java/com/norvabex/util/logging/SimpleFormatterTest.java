/*
 * Formats the same parameterised record with different field sets and widths, and compares the
 * output with the exact expected lines.
 */
package com.norvabex.util.logging;

import static org.junit.jupiter.api.Assertions.*;

import com.norvabex.util.logging.SimpleFormatter.Add;

import java.util.EnumSet;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.jupiter.api.Test;

class SimpleFormatterTest {

	private static final String NL = System.lineSeparator();

	/**
	 * The output "hello you" shows the formatter substitutes {0}; the thread id 7 appears as [7].
	 */
	private static LogRecord record(Level level, String logger) {
		LogRecord r = new LogRecord(level, "hello {0}");
		r.setParameters(new Object[] { "you" });
		r.setLoggerName(logger);
		r.setLongThreadID(7);
		return r;
	}

	@Test
	void formatsTimeLevelLoggerAndThread() {
		// By default the line holds a yyyy.MM.dd HH:mm:ss:SSS timestamp, the level, the full
		// logger name and [thread id].
		assertTrue(new SimpleFormatter().format(record(Level.WARNING, "a.b.Foo"))
				.matches("\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d:\\d{3} WARN a\\.b\\.Foo \\[7\\]: hello you" + NL));
		// Width 6 with short names: "Foo" is padded to six characters, "VeryLonger" keeps its last
		// six ("Longer"), and a null name gives six spaces.
		SimpleFormatter fixed = new SimpleFormatter(EnumSet.of(Add.LOGGER_SHORT_NAME, Add.THREAD_ID), 6);
		assertEquals("INFO Foo    [7]: hello you" + NL, fixed.format(record(Level.INFO, "a.b.Foo")));
		assertEquals("ERR  Longer [7]: hello you" + NL, fixed.format(record(Level.SEVERE, "a.VeryLonger")));
		assertEquals("INFO        [7]: hello you" + NL, fixed.format(record(Level.INFO, null)));
	}

	@Test
	void levelsSourceAndStackTrace() {
		SimpleFormatter f = new SimpleFormatter(EnumSet.of(Add.CLASS_NAME, Add.METHOD_NAME), 0);
		// Each level maps to a four-character tag: FINE is DBG, WARNING is WARN, SEVERE is ERR,
		// and OFF stays OFF.
		String[] levels = { "DBG ", "INFO", "WARN", "ERR ", "OFF " };
		Level[] in = { Level.FINE, Level.INFO, Level.WARNING, Level.SEVERE, Level.OFF };
		for (int i = 0; i < in.length; i++)
			assertEquals(levels[i] + ": hello you" + NL, f.format(record(in[i], "x")));
		LogRecord r = record(Level.INFO, "x");
		r.setSourceClassName("C");
		r.setSourceMethodName("m");
		r.setThrown(new IllegalStateException("bad"));
		// Class and method follow the level, separated by spaces; the thrown exception's stack
		// trace follows on its own lines.
		assertTrue(f.format(r).startsWith("INFO C m: hello you" + NL + "java.lang.IllegalStateException: bad" + NL + "\tat "));
		// An empty set of fields is rejected.
		assertThrows(IllegalArgumentException.class, () -> new SimpleFormatter(EnumSet.noneOf(Add.class), 0));
	}

}
