/*
 * Checks IdentityList, which compares elements by reference: equal but distinct strings are both
 * kept, adding the same reference again is refused, and null is rejected. getClone returns a
 * snapshot that later removals do not change, and the empty snapshot refuses changes.
 */
package com.norvabex.collection;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;

class IdentityListTest {

	@Test
	void addRemoveAndSnapshotByIdentity() {
		IdentityList<String> list = new IdentityList<>(4);
		// new String makes two objects that are equal by equals but not the same reference.
		String a = new String("x"), b = new String("x");
		assertTrue(list.add(a));
		assertTrue(list.add(b));
		assertFalse(list.add(a));
		// Taken before the removal, this snapshot still holds both elements afterwards.
		Collection<String> snapshot = list.getClone();
		assertTrue(list.remove(a));
		assertFalse(list.remove(a));
		assertEquals(2, snapshot.size());
		Collection<String> rest = list.getClone();
		assertEquals(1, rest.size());
		assertSame(b, rest.iterator().next());
	}

	@Test
	void rejectsNullAndHandsOutAFixedEmptySnapshot() {
		IdentityList<Object> list = new IdentityList<>(1);
		assertThrows(NullPointerException.class, () -> list.add(null));
		assertThrows(NullPointerException.class, () -> list.remove(null));
		assertEquals(List.of(), list.getClone());
		// The empty snapshot equals List.of() and throws on add.
		assertThrows(UnsupportedOperationException.class, () -> list.getClone().add("y"));
	}

}
