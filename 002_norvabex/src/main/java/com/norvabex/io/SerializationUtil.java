package com.norvabex.io;

import com.norvabex.ClassUtil;

import java.lang.reflect.Array;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Serialization utility class for common serialization issues such as the one defined by this class.
 * <p>
 */
public final class SerializationUtil
{
	/**
	 * Resolves a class from a class name string using the public read class parents.
	 *
	 * @param className
	 *        class name string, could be array
	 * @param cause associated wrapped exception, which may be null
	 * @return resolved class
	 * @throws ClassNotFoundException if class cannot be found
	 */
	public static Class resolveClass(String className, Throwable cause) throws ClassNotFoundException
	{
		// check if array
		String elem = ClassUtil.getElementTypeName(className);
		// A name that differs from its element type name is treated as an array: resolve the
		// element class, then take the class of an empty array of it with as many dimensions.
		if (!elem.equals(className))
		{
			// has to be yet another public class within the parents
			Class comp = resolveClass(elem, cause);

			return Array.newInstance(comp, new int[className.lastIndexOf('[') + 1]).getClass();
		}

		// check for symbolic name via bundle members
		String[] names = HexStringUtil.getPublicParentPackageNames(className);
		for (int i = 0; i < names.length; i++)
		{
			// Candidate bundles are tried in order; the first that loads the class wins. Missing
			// bundles and failed loads are skipped.
			Bundle bundle = Platform.getBundle(names[i]);
			if (bundle != null)
			{
				try
				{
					return bundle.loadClass(className);
				}
				catch (ClassNotFoundException e)
				{
				}
			}
		}
		// no candidate bundle could load the class
		throw new ClassNotFoundException(className, cause);
	}

	/*
	 * Disables instantiation.
	 */
	private SerializationUtil()
	{
	}
}
