/*
 * Pins edge cases of MathUtil: an int compare that returns only -1, 0 or 1 even at the int limits,
 * a check for finite values, tolerance equality that rejects NaN and infinite input, log2, and a
 * power-of-two floor that keeps the sign.
 */
package com.norvabex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MathUtilTest {

	@Test
	void compareDetermineEqualityAndLog2() {
		// Subtracting would overflow here, since MIN_VALUE - 1 wraps to MAX_VALUE, yet the result
		// must still be -1.
		assertEquals(-1, MathUtil.compare(Integer.MIN_VALUE, 1));
		assertEquals(1, MathUtil.compare(Integer.MAX_VALUE, -1));
		assertEquals(0, MathUtil.compare(7, 7));
		assertTrue(MathUtil.isDetermined(1.5));
		assertFalse(MathUtil.isDetermined(Double.NaN) || MathUtil.isDetermined(Double.NEGATIVE_INFINITY));
		// |1.0 - 1.05| = 0.05 is within 0.1, while |1.0 - 1.2| = 0.2 is not.
		assertTrue(MathUtil.isEqual(1.0, 1.05, 0.1));
		assertFalse(MathUtil.isEqual(1.0, 1.2, 0.1));
		assertThrows(IllegalArgumentException.class, () -> MathUtil.isEqual(Double.NaN, 1, 1));
		assertThrows(IllegalArgumentException.class, () -> MathUtil.isEqual(1, Double.POSITIVE_INFINITY, 1));
		assertThrows(IllegalArgumentException.class, () -> MathUtil.isEqual(1, 1, Double.NaN));
		assertEquals(3.0, MathUtil.log2(8), 1e-12);
		// As with Math.log, zero gives negative infinity rather than an exception.
		assertEquals(Double.NEGATIVE_INFINITY, MathUtil.log2(0));
	}

	@Test
	void floorPow2KeepsSign() {
		// 100 becomes 64, the largest power of two not above it; -100 keeps its sign as -64;
		// MIN_VALUE is already -2^31 and stays.
		assertEquals(64, MathUtil.floorPow2(100));
		assertEquals(-64, MathUtil.floorPow2(-100));
		assertEquals(0, MathUtil.floorPow2(0));
		assertEquals(Integer.MIN_VALUE, MathUtil.floorPow2(Integer.MIN_VALUE));
	}

}
