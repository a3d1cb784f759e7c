/*
 * Compares a region of one CharSequence with a region of another with String.regionMatches
 * semantics. When both arguments are Strings it delegates to String; otherwise it checks bounds
 * and compares char by char.
 */
package com.norvabex;

/**
 * Helpers for {@link CharSequence}s.
 */
public final class CharSequenceUtil {

	private CharSequenceUtil() {
	}

	/**
	 * {@link String#regionMatches(boolean, int, String, int, int)} for any two CharSequences.
	 */
	public static boolean regionMatches(CharSequence cs, boolean ignoreCase, int thisStart, CharSequence substring,
			int start, int length) {
		if (cs instanceof String && substring instanceof String) {
			return ((String) cs).regionMatches(ignoreCase, thisStart, (String) substring, start, length);
		}
		// Out-of-range regions return false instead of throwing, as String does; for example
		// thisStart 3 with length 2 on "abcd" gives 5 > 4, so the result is false.
		if (thisStart < 0 || start < 0 || length < 0 || thisStart + length > cs.length()
				|| start + length > substring.length()) {
			return false;
		}
		for (int i = 0; i < length; i++) {
			char c1 = cs.charAt(thisStart + i);
			char c2 = substring.charAt(start + i);
			if (c1 == c2)
				continue;
			if (!ignoreCase)
				return false;
			// Both the uppercase and the lowercase comparison are needed for characters whose
			// uppercase forms differ while their lowercase forms agree; 'a' against 'A' already
			// matches on uppercase.
			char u1 = Character.toUpperCase(c1);
			char u2 = Character.toUpperCase(c2);
			if (u1 != u2 && Character.toLowerCase(u1) != Character.toLowerCase(u2))
				return false;
		}
		// A zero length with valid bounds reaches this line and counts as a match.
		return true;
	}

}
