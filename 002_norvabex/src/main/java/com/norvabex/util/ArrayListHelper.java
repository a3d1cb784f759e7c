package com.norvabex.util;

import java.util.ArrayList;

public final class ArrayListHelper {

  // API methods --------------------------------------------------------------

  /**
   * Adds all elements of the given array to the list by inserting the elements
   * beginning at the specified position.
   * 
   * @param list the target list
   * @param startIndex the start index
   * @param elements the elements to be added
   */
  public static void addAll(ArrayList list, int startIndex, Object[] elements) {
    addAll(list, startIndex, elements, false);
  }

  /**
   * Adds all elements of the given array to the list by inserting the elements
   * beginning at the specified position.
   * 
   * @param list the target list
   * @param startIndex the start index
   * @param elements the elements to be added
   * @param reverse if <code>true</code>, the elements are added in reverse
   *        order
   */
  public static void addAll(ArrayList list, int startIndex, Object[] elements,
    boolean reverse) {

    // This reserves room once so the inserts below do not regrow the backing array. A null
    // elements array throws NullPointerException here.
    list.ensureCapacity(list.size() + elements.length);

    if (reverse) {

      // The last element goes in first and the position advances. Inserting {a,b,c} at 0 into [x]
      // gives [c,b,a,x].
      for (int i = elements.length - 1; i >= 0; --i) {
        // startIndex must lie in 0..size, or IndexOutOfBoundsException is thrown. Each insert
        // before the end shifts the tail by one.
        list.add(startIndex++, elements[i]);
      }

    } else {

      for (int i = 0; i < elements.length; ++i) {
        list.add(startIndex++, elements[i]);
      }
    }
  }

  /**
   * Adds all elements of the given array to the list.
   * 
   * @param list the target list
   * @param elements the elements to be added
   */
  public static void addAll(ArrayList list, Object[] elements) {
    addAll(list, elements, false);
  }

  /**
   * Adds all elements of the given array to the list.
   * 
   * @param list the target list
   * @param elements the elements to be added
   * @param reverse if <code>true</code>, the elements are added in reverse
   *        order
   */
  public static void addAll(ArrayList list, Object[] elements, boolean reverse) {

    // Passing the current size makes the inserts append at the end.
    addAll(list, list.size(), elements, reverse);
  }

  /**
   * Creates a <code>ArrayList</code> instance with the given elements as
   * the initial value.
   * 
   * @param initialElements the initial elements
   * @return the list instance with the new array
   */
  public static ArrayList createInstance(Object[] initialElements) {
    return createInstance(initialElements, false);
  }

  /**
   * Creates a <code>ArrayList</code> instance with the given elements as
   * the initial value.
   * 
   * @param initialElements the initial elements
   * @param reverse if <code>true</code>, the elements are added in reverse
   *        order
   * @return the list instance with the new array
   */
  public static ArrayList createInstance(Object[] initialElements, boolean reverse) {

    // Capacity matches the element count exactly, so addAll's ensureCapacity does not grow it.
    ArrayList list = new ArrayList(initialElements.length);
    addAll(list, initialElements, reverse);
    return list;
  }

  private ArrayListHelper() {

  }

}
