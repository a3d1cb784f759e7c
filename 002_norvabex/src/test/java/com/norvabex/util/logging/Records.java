/*
 * A JUL Handler that attaches itself to one named logger, sets its level, and turns off parent
 * handlers, so records reach only this list and not the console or files. messages() renders each
 * record as its level and raw message, without formatting. close() removes the handler, turns
 * parent handlers back on, and clears the level so the logger inherits again.
 */
package com.norvabex.util.logging;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/** Collects the records of one java.util.logging logger until closed. */
final class Records extends Handler implements AutoCloseable {

	final List<LogRecord> list = new ArrayList<>();
	final java.util.logging.Logger logger;

	Records(String name, Level level) {
		logger = java.util.logging.Logger.getLogger(name);
		logger.setLevel(level);
		logger.setUseParentHandlers(false);
		logger.addHandler(this);
	}

	/**
	 * Uses getMessage(), so parameters are not substituted and records are not formatted.
	 */
	List<String> messages() {
		return list.stream().map(r -> r.getLevel() + " " + r.getMessage()).toList();
	}

	@Override
	public void publish(LogRecord record) {
		list.add(record);
	}

	@Override
	public void flush() {
	}

	@Override
	public void close() {
		logger.removeHandler(this);
		logger.setUseParentHandlers(true);
		// A null level makes the logger inherit its parent's level again.
		logger.setLevel(null);
	}

}
