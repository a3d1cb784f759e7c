/*
 * Checks that HexStringSerializationServices writes the same hex as HexStringUtil and reads it
 * back, that its hex codecs reject bad input, and that SerializationServices.resolveClass turns an
 * array descriptor into the array class and throws ClassNotFoundException for an unknown name. The
 * tests run under the EclipsePlatform extension.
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
class HexStringSerializationServicesTest {

	@Test
	void objectRoundTripsThroughHex() throws Exception {
		Object value = List.of("a", ContentType.PDF);
		String hex = HexStringSerializationServices.writeObject(value);
		assertEquals(HexStringUtil.writeObject(value), hex);
		assertEquals(value, HexStringSerializationServices.readObject(hex));
		// A null string reads back as null instead of throwing.
		assertNull(HexStringSerializationServices.readObject(null));
	}

	@Test
	void hexCodecsCheckTheirInput() {
		// Each byte becomes two upper-case digits, -1 as FF; decoding accepts either case, while
		// odd length or a non-hex digit throws IllegalArgumentException.
		assertEquals("003CFF", HexStringSerializationServices.convertByteArrayToHexString(new byte[] {0, 0x3C, -1}));
		assertArrayEquals(new byte[] {0, 0x3C, -1}, HexStringSerializationServices.convertHexStringToByteArray("003cFF"));
		assertThrows(IllegalArgumentException.class, () -> HexStringSerializationServices.convertHexStringToByteArray("ABC"));
		assertThrows(IllegalArgumentException.class, () -> HexStringSerializationServices.convertHexStringToByteArray("0g"));
	}

	@Test
	void resolveClassLooksInParentPackageBundles() throws Exception {
		// Parent packages are listed nearest first and start above the internal segment, so the
		// sample name gives its two packages above internal.
		assertArrayEquals(new String[] {"com.norvabex", "com"},
				HexStringSerializationServices.getPublicParentPackageNames("com.norvabex.internal.x.Y"));
		// A JVM descriptor such as [[L...; resolves to the two-dimensional array class.
		assertSame(ContentType[][].class,
				SerializationServices.resolveClass("[[Lcom.norvabex.io.ContentType;", null));
		assertThrows(ClassNotFoundException.class, () -> SerializationServices.resolveClass("org.example.Nothing", null));
	}

}
