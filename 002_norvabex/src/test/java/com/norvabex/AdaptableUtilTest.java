/*
 * Checks AdaptableUtil.getAdapter against an IAdaptable that adapts only to CharSequence. It
 * covers delegation to the adapter, objects that already are of the requested type, plain objects
 * that neither match nor adapt, and null input.
 */
package com.norvabex;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.eclipse.core.runtime.IAdaptable;
import org.junit.jupiter.api.Test;

class AdaptableUtilTest {

	@Test
	void getAdapter() {
		StringBuilder adapted = new StringBuilder();
		IAdaptable adaptable = new IAdaptable() {
			@Override
			public <T> T getAdapter(Class<T> type) {
				// type.cast keeps the generic return type without an unchecked cast.
				return type == CharSequence.class ? type.cast(adapted) : null;
			}
		};
		assertSame(adapted, AdaptableUtil.getAdapter(adaptable, CharSequence.class));
		assertNull(AdaptableUtil.getAdapter(adaptable, Integer.class));
		// The adapter itself returns null for IAdaptable, so this result can only come from the
		// object already being an instance of the requested type.
		assertSame(adaptable, AdaptableUtil.getAdapter(adaptable, IAdaptable.class));
		// A StringBuilder is not IAdaptable but is returned because it already is a CharSequence.
		assertSame(adapted, AdaptableUtil.getAdapter(adapted, CharSequence.class));
		assertNull(AdaptableUtil.getAdapter("x", Integer.class));
		assertNull(AdaptableUtil.getAdapter(null, Integer.class));
	}

}
