package com.norvabex.util;

import static org.junit.jupiter.api.Assertions.*;

import com.norvabex.net.DecodeException;

import org.junit.jupiter.api.Test;

class ArchitectureTest {

	@Test
	void decodesLenientlyAndStrictly() throws DecodeException {
		assertEquals(Architecture.X64, Architecture.decodeNotStrict("amd64"));
		assertEquals(Architecture.X64, Architecture.decodeNotStrict("x64"));
		assertEquals(Architecture.ARM64, Architecture.decodeNotStrict("AARCH64"));
		assertEquals(Architecture.Unknown, Architecture.decodeNotStrict("x86"));
		for (Architecture a : Architecture.values())
			assertSame(a, Architecture.decodeStrict(a.toProto()));
		assertEquals("x64", Architecture.X64.toProto());
		assertThrows(DecodeException.class, () -> Architecture.decodeStrict("aarch64"));
		assertThrows(IllegalArgumentException.class, () -> Architecture.decodeStrict(""));
	}

}
