package com.norvabex.util.logging;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.logging.Level;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.Test;

/**
 * Checks how HookLogListener turns Eclipse status objects into JUL records: the level mapping, the
 * optional plugin prefix, the exception it keeps, and that it honours the logger's level.
 */
class HookLogListenerTest {

	@Test
	void mapsSeverityAndMessage() {
		try (Records records = new Records("test.hook", Level.INFO)) {
			HookLogListener listener = new HookLogListener(LoggerFactory.getLogger("test.hook"));
			Exception ex = new Exception("x");
			listener.logging(new Status(IStatus.INFO, "p", "i"), "plug");
			listener.logging(new Status(IStatus.WARNING, "p", "w", ex), "");
			listener.logging(new Status(IStatus.OK, "p", "o"), null);
			listener.logging(null, "plug");
			records.logger.setLevel(Level.WARNING);
			listener.logging(new Status(IStatus.INFO, "p", "hidden"), "plug");
			// Trace: INFO with "plug" gives "plug: i"; an empty plugin adds no prefix; OK maps to
			// SEVERE; a null status logs nothing; the "hidden" INFO is filtered once the level is
			// WARNING.
			assertEquals(List.of("INFO plug: i", "WARNING w", "SEVERE o"), records.messages());
			assertSame(ex, records.list.get(1).getThrown());
		}
	}

}
