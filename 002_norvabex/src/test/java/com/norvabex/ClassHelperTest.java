/*
 * Checks ClassHelper's name helpers on array class names, nested classes and primitives.
 */
package com.norvabex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ClassHelperTest {

	@Test
	void classNames() {
		assertEquals("java.lang.String", ClassHelper.getElementTypeName(String[][].class.getName()));
		// "[I" loses only its bracket; the primitive code "I" is not translated.
		assertEquals("I", ClassHelper.getElementTypeName(int[].class.getName()));
		assertEquals("java.util", ClassHelper.getPackageName(Map.Entry.class));
		// Unlike Class.getSimpleName, which gives "Entry", the outer class stays in front with
		// '$'.
		assertEquals("Map$Entry", ClassHelper.getSimpleName(Map.Entry.class));
		// A primitive has no package, and its own name comes back.
		assertEquals("int", ClassHelper.getPackageName(int.class));
	}

}
