/*
 * Checks that ArrayListHelper inserts array elements at an index or at the end, optionally
 * reversed, and that it builds a reversed list from an array.
 */
package com.norvabex.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ArrayListHelperTest {

	@Test
	void insertsArraysInOrderOrReversed() {
		ArrayList<Object> list = new ArrayList<>(List.of("x", "y"));
		ArrayListHelper.addAll(list, 1, new Object[] { "a", "b" });
		ArrayListHelper.addAll(list, 0, new Object[] { "c", "d" }, true);
		ArrayListHelper.addAll(list, new Object[] { "e", "f" }, true);
		ArrayListHelper.addAll(list, new Object[] { "g" });
		// Trace: [x,y] gets a,b at 1 to make [x,a,b,y]; reversed c,d at 0 gives [d,c,x,a,b,y];
		// reversed e,f and then g are appended at the end.
		assertEquals(List.of("d", "c", "x", "a", "b", "y", "f", "e", "g"), list);
		assertEquals(List.of(3, 2, 1), ArrayListHelper.createInstance(new Object[] { 1, 2, 3 }, true));
		// Index 99 is past the list's size of 9, so the insertion throws.
		assertThrows(IndexOutOfBoundsException.class, () -> ArrayListHelper.addAll(list, 99, new Object[] { "z" }));
	}

}
