/*
 * Builds text with ToString from nested collections, maps, arrays, geometry and byte data, and
 * compares it with exact expected strings.
 */
package com.norvabex.util.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Path2D;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ToStringTest {

	@Test
	void dumpsCollectionsMapsAndArrays() {
		Map<String, Integer> map = new LinkedHashMap<>();
		map.put("k", 1);
		map.put(null, 2);
		ToString s = new ToString(0, 1).append("list", List.of("a", List.of("b"))).append("pts", List.of(new Point(1, 2), new Point(3, 4)))
				.append("map", map).append("arr", new Object[] { new Point(1, 1), new Rectangle(1, 2, 3, 4) })
				.append("e", List.of()).append("n", (Collection<?>) null).append("sep", new Object[] { "x", "y" }, true, null);
		// In the expected text, lists go one per line, tab-indented, with a nested list one tab
		// deeper. Points render as 1x2, joined by commas, and a rectangle as location/size,
		// 1x2/3x4. A null map key prints as null, an empty list as [empty], and a null collection
		// as [null].
		assertEquals("\tlist=\n\t\ta\n\t\t\n\t\t\tbpts=1x2,3x4map=\n\t\tk=1\n\t\tnull=2arr=1x1,1x2/3x4e=[empty]n=[null]\n\tsep=xy",
				s.toString());
	}

	@Test
	void dumpsCurvedShapes() {
		Path2D.Float path = new Path2D.Float();
		path.moveTo(0, 0);
		path.quadTo(1, 1, 2, 0);
		// The path's moveTo prints as "->0.0x0.0" and its quadTo as "?1.0x1.0".
		assertEquals("s= [->0.0x0.0, ?1.0x1.0]", new ToString().append("s", path, false).toString());
	}

	@Test
	void hexDumpsBytes() {
		// The bytes run from 0x41 to 0x51, with index 1 set to 0xFF and index 2 to 0x0A. The dump
		// puts 16 bytes on each line, followed by a character column where '.' stands for bytes it
		// does not print as text.
		byte[] data = new byte[17];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (0x41 + i);
		data[1] = (byte) 0xFF;
		data[2] = 0x0A;
		// The 46 spaces pad the single-byte second line so its character column starts at position
		// 49, as on the full line above.
		assertEquals("b=\n41 FF 0A 44 45 46 47 48 49 4A 4B 4C 4D 4E 4F 50  A..DEFGHIJKLMNOP\n51 " + " ".repeat(46) + "Q",
				new ToString().append("b", data).toString());
		// A negative offset gives an error text instead of an exception.
		assertEquals("b=Invalid offset/length-1/2", new ToString().append("b", data, -1, 2, false).toString());
		// An empty array prints "<empty>", and a null name with a null array prints "null".
		assertEquals("b=<empty>null", new ToString().append("b", new byte[0]).append(null, (byte[]) null).toString());
	}

}
