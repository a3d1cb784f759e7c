/*
 * Checks that CallCounter logs at INFO every n-th increment, with a prefix, and that it decides
 * once, when it is created, whether to count.
 */
package com.norvabex.util.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;

class CallCounterTest {

	@Test
	void logsEachNthCall() {
		try (Records records = new Records("test.counter", Level.INFO)) {
			CallCounter counter = new CallCounter(3, LoggerFactory.getLogger("test.counter"), "n=");
			CallCounter defaults = new CallCounter(0, LoggerFactory.getLogger("test.counter"), null);
			// Trace: the counter with 3 logs at calls 3 and 6 of its 7. The one with 0 and null
			// falls back to defaults: in 1000 calls only the 1000th logs, as "Call 1000".
			for (int i = 0; i < 1000; i++) {
				if (i < 7)
					counter.increment();
				defaults.increment();
			}
			assertEquals(List.of("INFO n=3", "INFO n=6", "INFO Call 1000"), records.messages());
		}
	}

	@Test
	void countsOnlyIfInfoWasOnAtCreation() {
		// The logger is at WARNING when the counter is created; raising it to INFO afterwards does
		// not make the counter log.
		try (Records records = new Records("test.counter", Level.WARNING)) {
			CallCounter counter = new CallCounter(1, LoggerFactory.getLogger("test.counter"), "n=");
			records.logger.setLevel(Level.INFO);
			counter.increment();
			assertEquals(List.of(), records.messages());
		}
	}

}
