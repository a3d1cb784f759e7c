/*
 * Checks HexStringUtil's object serialization to upper-case hex and back, including an enum value
 * and a nested enum array, its hex codecs and parent-package names, and
 * SerializationUtil.resolveClass for plain and array names, including the cause it attaches when a
 * class is not found.
 */
package com.norvabex.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.norvabex.test.EclipsePlatform;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;

@ExtendWith(EclipsePlatform.class)
class HexStringUtilTest {

	@Test
	void objectRoundTripsThroughHex() throws Exception {
		// The array is compared apart with assertArrayEquals because arrays use identity equality,
		// so List.equals could not match it.
		Object value = List.of("a", ContentType.PDF, new ContentType[][] {{ContentType.TEXT}});
		String hex = HexStringUtil.writeObject(value);
		assertEquals(hex.toUpperCase(), hex);
		List<?> back = (List<?>) HexStringUtil.readObject(hex);
		assertEquals(List.of("a", ContentType.PDF), back.subList(0, 2));
		assertArrayEquals(new ContentType[][] {{ContentType.TEXT}}, (ContentType[][]) back.get(2));
		// An empty string reads back as null.
		assertNull(HexStringUtil.readObject(""));
	}

	@Test
	void hexCodecsCheckTheirInput() {
		// -1 encodes as FF and decodes from lower case, and 127 decodes from 7f; an odd length or
		// the digit G throws IllegalArgumentException.
		assertEquals("003CFF", HexStringUtil.convertByteArrayToHexString(new byte[] {0, 0x3C, -1}));
		assertArrayEquals(new byte[] {0, 0x3C, -1, 127}, HexStringUtil.convertHexStringToByteArray("003cFF7f"));
		assertThrows(IllegalArgumentException.class, () -> HexStringUtil.convertHexStringToByteArray("ABC"));
		assertThrows(IllegalArgumentException.class, () -> HexStringUtil.convertHexStringToByteArray("0G"));
	}

	@Test
	void resolveClassLooksInParentPackageBundles() throws Exception {
		assertArrayEquals(new String[] {"com.norvabex", "com"},
				HexStringUtil.getPublicParentPackageNames("com.norvabex.internal.x.Y"));
		assertSame(ContentType.class, SerializationUtil.resolveClass("com.norvabex.io.ContentType", null));
		assertSame(ContentType[][].class, SerializationUtil.resolveClass("[[Lcom.norvabex.io.ContentType;", null));
		// The exception passed in becomes the cause of the ClassNotFoundException thrown for an
		// unknown name.
		Exception cause = new Exception();
		assertSame(cause, assertThrows(ClassNotFoundException.class,
				() -> SerializationUtil.resolveClass("org.example.Nothing", cause)).getCause());
	}

}
