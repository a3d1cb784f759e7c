package com.norvabex;

/**
 * Utility methods to work with {@link Class} instances.
 */
public final class ClassHelper {

	/**
	 * Extracts the element type of an array's class, i.e. its most-deeply
	 * nested component.
	 * 
	 * @param className
	 *            The name of a {@link Class} presumed to represent an array.
	 * @return The name of the deepest component of an array or, if
	 *         <code>className</code> is not the name of an array,
	 *         <code>className</code> itself.
	 */
	public static String getElementTypeName(final String className) {
		// An empty name fails here with StringIndexOutOfBoundsException; any name not starting
		// with '[' is returned unchanged.
		if (className.charAt(0) != '[') {
			return className;
		}

		/*
		 * Extract the very last element type by erasing all of the array
		 * nesting in the leading portion of the class name.
		 */
		String componentName = className.replaceAll("^\\[*", "");
		/*
		 * Strip the leading 'L' and trailing ';' that surround the name of a
		 * reference array component.
		 */
		int componentNameLen = componentName.length();
		// Only reference components are wrapped in L...; so "[[Ljava.lang.String;" gives
		// "java.lang.String", while a primitive array such as "[[I" keeps its one-letter code "I".
		if (componentName.charAt(componentNameLen - 1) == ';'
				&& componentName.charAt(0) == 'L') {
			componentName = componentName.substring(1, componentNameLen - 1);
		}
		return componentName;
	}

	/**
	 * Extracts the package name of the specified class.
	 * 
	 * @param classObject The {@link Class} of interest.
	 * @return If <code>classObject</code> belongs to a package, the name of
	 *         that package; otherwise, <code>classObject</code>'s name (which
	 *         is not considered to contain any package element).
	 */
	public static String getPackageName(final Class classObject) {
		final String className = classObject.getName();
		final int pos = className.lastIndexOf('.');
		String packageName;
		if (-1 < pos) {
			// This keeps everything before the last dot, so the nested class "a.b.Outer$Inner"
			// yields "a.b".
			packageName = className.substring(0, pos);
		} else {
			packageName = className;
		}
		return packageName;
	}

	/**
	 * Extracts the simple name from a class name.
	 * 
	 * @param classObject
	 *            An arbitrary {@link Class}.
	 * @return If <code>classObject</code> is in a package, <code>classObject</code>
	 *         simple name; otherwise, the same string returned by
	 *         <code>classObject.getName()</code>.
	 */
	public static String getSimpleName(final Class classObject) {
		final String className = classObject.getName();
		final int pos = className.lastIndexOf('.');
		String simpleName;
		if (-1 < pos) {
			// The '$' of nested classes is kept: "a.b.Outer$Inner" gives "Outer$Inner", unlike
			// Class.getSimpleName().
			simpleName = className.substring(pos + 1);
		} else {
			simpleName = className;
		}
		return simpleName;
	}

	/**
	 * Non-instantiable.
	 */
	private ClassHelper() {
	}

}
