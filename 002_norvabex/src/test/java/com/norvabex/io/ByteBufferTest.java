/*
 * Checks ByteBuffer, which stores appended bytes in fixed-size blocks, and ByteSequenceInputStream
 * reading from it, including mark and reset, plus the range checks on both.
 */
package com.norvabex.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class ByteBufferTest {

	@Test
	void appendsAcrossBlocksAndStreamsWithMark() throws Exception {
		// A block size of 4 makes the 13 UTF-8 bytes of the text span four blocks.
		ByteBuffer buffer = new ByteBuffer(4);
		byte[] text = "héllo wörld".getBytes(StandardCharsets.UTF_8);
		buffer.append(text, 0, 3);
		buffer.append(text, 3, text.length - 3);
		assertEquals(text.length, buffer.length());
		assertEquals(text[4], buffer.get(4));
		byte[] part = new byte[7];
		// Copies 6 bytes from index 5 into part starting at 1: o, space, w, the two bytes of ö,
		// and r, leaving part[0] at 0.
		assertEquals(6, buffer.get(5, 6, part, 1));
		assertArrayEquals(new byte[] {0, 'o', ' ', 'w', (byte) 0xC3, (byte) 0xB6, 'r'}, part);
		// Decoding from index 7 starts at w and gives "wörld".
		assertEquals("wörld", buffer.toString("UTF-8", 7));
		// A start equal to the length yields an empty array, not an error.
		assertArrayEquals(new byte[0], buffer.toByteArray(text.length));

		InputStream in = new ByteSequenceInputStream(buffer);
		assertEquals('h', in.read());
		// Marks at index 1 after reading 'h'; the rest is 12 bytes, after which the stream returns
		// -1, and reset goes back to 12 available bytes starting with 0xC3, the first byte of é.
		in.mark(0);
		byte[] read = new byte[20];
		assertEquals(text.length - 1, in.read(read, 0, 20));
		assertEquals(-1, in.read());
		in.reset();
		assertEquals(text.length - 1, in.available());
		assertEquals(0xC3, in.read());
	}

	@Test
	void rejectsOutOfRangeAccess() {
		ByteBuffer buffer = new ByteBuffer(2, 5);
		// Reading 2 bytes from offset 1 of a 2-byte array runs past its end, and an empty buffer
		// has no byte at index 0.
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> buffer.append(new byte[2], 1, 2));
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> buffer.get(0, 1, new byte[1], 0));
		// Asking for bytes beyond the length, or a block size of 0, is rejected with
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> buffer.toByteArray(1));
		assertThrows(IllegalArgumentException.class, () -> new ByteBuffer(0));
	}

}
