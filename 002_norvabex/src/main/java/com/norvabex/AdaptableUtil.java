/*
 * Resolves an object to a requested type by casting a direct instance or asking an IAdaptable for
 * its adapter; null or any other object yields null.
 */
package com.norvabex;

import org.eclipse.core.runtime.IAdaptable;

/**
 * Platform-independent utilities for {@link IAdaptable}.
 */
public final class AdaptableUtil {

    public static <T> T getAdapter(Object object, Class<T> adapter) {
        if (adapter.isInstance(object)) {
            return (T)object;

        } else if (object instanceof IAdaptable) {
            return ((IAdaptable)object).getAdapter(adapter);

        } else {
            return null;
        }
    }
    
    private AdaptableUtil() {}
}
