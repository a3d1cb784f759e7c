package com.norvabex.util;

import java.util.Collection;

/**
 * Argument checks that throw on a bad value and otherwise return it.
 */
public final class Checker {

	private Checker() {
	}

	public static <T> T notNull(T value, String name) {
		if (value == null)
			throw new NullPointerException(name + " is null"); //$NON-NLS-1$
		return value;
	}

	public static String notEmpty(String value, String name) {
		if (notNull(value, name).isEmpty())
			throw new IllegalArgumentException(name + " is empty"); //$NON-NLS-1$
		return value;
	}

	public static <T extends Collection<?>> T notEmpty(T value, String name) {
		if (notNull(value, name).isEmpty())
			throw new IllegalArgumentException(name + " is empty"); //$NON-NLS-1$
		return value;
	}

	/** Checks that <code>min &lt;= value &lt;= max</code>. */
	public static int inRange(int value, String name, int min, int max) {
		if (value < min || value > max)
			throw new IllegalArgumentException(name + "=" + value + " is not in [" + min + ", " + max + "]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		return value;
	}

}
