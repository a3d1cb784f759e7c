package com.norvabex.io;

import com.norvabex.ClassUtil;

import java.lang.reflect.Array;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * The core (at least conceptually) methods which aid/implement the stuff from
 * the package <code>java.io</code>.
 *
 */
public final class SerializationServices
{
	/**
	 * Return a <code>Class</code> instance for a class using its name if it
	 * cannot be loaded with the specified class loader.
	 *
	 * This method is used for deserialization because Java doesn't serialize the
	 * class loaders of classes.
	 *
	 * @param className
	 *          The name of the class to return the <code>Class</code>
	 *            instance of.
	 * @param cause
	 *          The <code>Throwable</code> to report in case of
	 *          <code>ClassNotFoundException</code>.
	 * @return A <code>Class</code> instance for a class using its name if it
	 *         cannot be loaded with the specified class loader.
	 */
	public static Class resolveClass(String className, Throwable cause) throws ClassNotFoundException
	{
		String elementTypeName = ClassUtil.getElementTypeName(className);

		if (!elementTypeName.equals(className)) {
			Class elementType = resolveClass(elementTypeName, cause);
			return Array.newInstance(elementType, new int[className.lastIndexOf('[') + 1]).getClass();
		} else {
			String[] symbolicNames = HexStringSerializationServices.getPublicParentPackageNames(className);

			for (int i = 0; i < symbolicNames.length; i++) {
				Bundle bundle = Platform.getBundle(symbolicNames[i]);
				if (bundle != null) {
					try {
						return bundle.loadClass(className);
					} catch (ClassNotFoundException t) {
						// The class name is not found in this OSGi bundle.
					}
				}
			}
			throw new ClassNotFoundException(className, cause);
		}
	}

	/**
	 * Prevents the creation of <code>SerializationServices</code> instances.
	 */
	private SerializationServices()
	{
	}
}
