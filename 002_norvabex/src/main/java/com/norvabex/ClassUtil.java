package com.norvabex;

import com.norvabex.util.Checker;

/**
 * Class name manipulation utilities. 
 */
public final class ClassUtil {
    
    /**
     * Get element type name for given class name, which can also be an array type. 
     * @param className A type name, either complete or relative to an array type.
     * @return The (nested) element type name or {@code className} for non-array.    
     */
    public static String getElementTypeName(String className) {
        // An empty name fails here with StringIndexOutOfBoundsException, because charAt(0) needs
        // at least one character.
        if (className.charAt(0) != '[') {
            return className;
        }
        // For example, "[[Ljava.lang.String;" becomes "Ljava.lang.String;", and "[[I" becomes "I".
        String elTypeName = className.replaceAll("^\\[*", "");
        int length = elTypeName.length();
        // Only object element types carry the L...; wrapper, so "Ljava.lang.String;" becomes
        // "java.lang.String".
        if (elTypeName.charAt(length - 1) == ';' && elTypeName.charAt(0) == 'L') {
            elTypeName = elTypeName.substring(1, length - 1);
        }
        return elTypeName;        
    }
    
    public static String getPackageName(Class clazz) {
        String name = clazz.getName();
        int pos = name.lastIndexOf('.');
        // A class without a package yields its full name, not an empty string.
        return -1 < pos ? name.substring(0, pos) : name;
    }

    public static String getSimpleName(Class clazz) {
        String name = clazz.getName();
        int pos = name.lastIndexOf('.');
        return pos > -1 ? name.substring(pos + 1) : name;
    }

    public static final boolean isClassOf(Object object, String className) {
        Checker.notEmpty(className, "className");
        // A null object gives false; the comparison uses the binary name, e.g. "a.B$C" for nested
        // classes.
        return object != null && object.getClass().getName().equals(className);
    }

    private ClassUtil() {}
}
