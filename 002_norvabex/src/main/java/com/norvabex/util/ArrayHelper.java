package com.norvabex.util;

import java.util.Objects;

import java.lang.reflect.Array;

public final class ArrayHelper {

  // API methods --------------------------------------------------------------

  /**
   * Compares the given arrays for equality. If both arrays are <code>null</code>, they
   * are considered equal, empty arrays are equal as well.
   * 
   * @param aArray
   * @param bArray
   * @return <code>true</code> if both arrays are equal
   */
  public static boolean equals(Object aArray, Object bArray) {

    // A null array counts as length 0, so null equals an empty array. A non-array argument makes
    // Array.getLength throw IllegalArgumentException.
    int alength = aArray == null ? 0 : Array.getLength(aArray);
    int blength = bArray == null ? 0 : Array.getLength(bArray);

    if (alength != blength) {
      return false;
    }

    // If either side is null, the lengths matched at 0, so the loop never reads from null.
    for (int i = 0; i < alength; ++i) {

      Object a = Array.get(aArray, i);
      Object b = Array.get(bArray, i);

      if (!Objects.equals(a, b)) {
        return false;
      }
    }

    return true;
  }

  /**
   * Returns the first index of the element in the given array.
   * 
   * @param array
   * @param element
   * @return index or -1 if not found
   */
  public static int indexOf(Object array, Object element) {

    // Unlike equals, a null array throws NullPointerException here. Primitive elements are boxed
    // by Array.get before comparison.
    int length = Array.getLength(array);

    for (int i = 0; i < length; ++i) {

      if (Objects.equals(Array.get(array, i), element)) {
        return i;
      }
    }

    return -1;
  }

  /**
   * Returns the first index of the element in the given array (within the
   * given range).
   * 
   * @param array
   * @param beginIndex begin index (inclusive)
   * @param endIndex end index (exclusive)
   * @param element
   * @return index or -1 if not found
   */
  public static int indexOf(Object[] array, int beginIndex, int endIndex, Object element) {

    // Bounds are not checked. If beginIndex >= endIndex, the result is -1. An endIndex past the
    // array length throws ArrayIndexOutOfBoundsException.
    for (int i = beginIndex; i < endIndex; ++i) {
      if (Objects.equals(array[i], element)) {
        return i;
      }
    }

    return -1;
  }

  /**
   * Returns the first index of the element in the given array.
   * 
   * @param array
   * @param element
   * @return index or -1 if not found
   */
  public static int indexOf(Object[] array, Object element) {
    return indexOf(array, 0, array.length, element);
  }

  /**
   * Appends array <code>b</code> to array <code>a</code>.
   * 
   * @param objectType the element type of the new array
   * @param a
   * @param b
   * @return the array with the result
   */
  public static Object newInstanceFromAppend(Class objectType, Object a, Object b) {

    // Null inputs count as empty. For lengths 2 and 3, c has length 5 and b starts at index 2.
    int alength = a != null ? Array.getLength(a) : 0;
    int blength = b != null ? Array.getLength(b) : 0;

    Object c = Array.newInstance(objectType, alength + blength);

    // System.arraycopy throws on a null source even for zero length, so empty or null inputs skip
    // the copy.
    if (alength > 0) {
      System.arraycopy(a, 0, c, 0, alength);
    }

    if (blength > 0) {
      System.arraycopy(b, 0, c, alength, blength);
    }

    return c;
  }

  private ArrayHelper() {

  }

}
