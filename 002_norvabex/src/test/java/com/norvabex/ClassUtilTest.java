/*
 * Checks ClassUtil's name helpers on arrays, nested classes and primitives. It also checks that
 * isClassOf compares an object's class against a class name and rejects an empty name.
 */
package com.norvabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ClassUtilTest {

	@Test
	void classNames() {
		assertEquals("java.lang.String", ClassUtil.getElementTypeName(String[][].class.getName()));
		// All brackets of "[[I" are stripped, leaving the primitive code "I".
		assertEquals("I", ClassUtil.getElementTypeName(int[][].class.getName()));
		// A name that is not an array comes back unchanged.
		assertEquals("java.lang.String", ClassUtil.getElementTypeName("java.lang.String"));
		assertEquals("java.util", ClassUtil.getPackageName(Map.Entry.class));
		assertEquals("Map$Entry", ClassUtil.getSimpleName(Map.Entry.class));
		assertEquals("int", ClassUtil.getPackageName(int.class));
		assertEquals("int", ClassUtil.getSimpleName(int.class));
	}

	@Test
	void isClassOfComparesBinaryNames() {
		assertTrue(ClassUtil.isClassOf("x", "java.lang.String"));
		// A StringBuilder's class is not String, so the names differ.
		assertFalse(ClassUtil.isClassOf(new StringBuilder(), "java.lang.String"));
		// A null object gives false instead of throwing.
		assertFalse(ClassUtil.isClassOf(null, "java.lang.String"));
		// An empty class name is an argument error, not just a false result.
		assertThrows(IllegalArgumentException.class, () -> ClassUtil.isClassOf("x", ""));
	}

}
