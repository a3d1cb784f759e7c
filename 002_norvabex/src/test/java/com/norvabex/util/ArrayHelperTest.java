/*
 * Checks ArrayHelper's element-wise equality, its first-match search over the whole array or a
 * range, and its appending of two arrays into a new one, for both primitive and object arrays.
 */
package com.norvabex.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ArrayHelperTest {

	@Test
	void equalsIndexOfAndAppend() {
		assertTrue(ArrayHelper.equals(new int[] { 1, 2 }, new int[] { 1, 2 }));
		assertFalse(ArrayHelper.equals(new int[] { 1, 2 }, new int[] { 2, 1 }));
		assertFalse(ArrayHelper.equals(new String[] { "a" }, new String[] { "a", "b" }));
		// A null array equals an empty one, and null elements compare equal; passing arguments
		// that are not arrays throws IllegalArgumentException.
		assertTrue(ArrayHelper.equals(null, new String[0]));
		assertTrue(ArrayHelper.equals(new Object[] { null }, new Object[] { null }));
		assertThrows(IllegalArgumentException.class, () -> ArrayHelper.equals("x", "x"));

		// Only the first match counts: 6 sits at indexes 1 and 2, so the answer is 1.
		assertEquals(1, ArrayHelper.indexOf(new int[] { 5, 6, 6 }, 6));
		assertEquals(-1, ArrayHelper.indexOf(new int[] { 5 }, 7));
		String[] abc = { "a", null, "a" };
		assertEquals(1, ArrayHelper.indexOf(abc, null));
		// The range search treats its end as exclusive: over 1..3 it skips null at index 1 and
		// finds "a" at 2, while 2..2 is empty and gives -1.
		assertEquals(2, ArrayHelper.indexOf(abc, 1, 3, "a"));
		assertEquals(-1, ArrayHelper.indexOf(abc, 2, 2, "a"));

		assertArrayEquals(new String[] { "a", "b", "c" },
				(String[]) ArrayHelper.newInstanceFromAppend(String.class, new String[] { "a" }, new String[] { "b", "c" }));
		// A null side counts as empty; both null with Object.class still gives a zero-length array
		// and not null.
		assertArrayEquals(new int[] { 1 }, (int[]) ArrayHelper.newInstanceFromAppend(int.class, null, new int[] { 1 }));
		assertEquals(0, ((Object[]) ArrayHelper.newInstanceFromAppend(Object.class, null, null)).length);
	}

}
