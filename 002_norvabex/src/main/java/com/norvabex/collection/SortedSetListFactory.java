/*
 * Holds static binary-search helpers for sorted set lists in this package, plus factories that
 * return the array-backed implementations. The add-position helpers turn a
 * Collections.binarySearch result into an insertion index, or into -1 when an equal element is
 * already present. The indexOf helpers map any miss to -1. The search helpers assume the list is
 * already sorted by natural order or by the given comparator.
 */
package com.norvabex.collection;

import com.norvabex.util.Checker;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class SortedSetListFactory
{
  static final <E, C extends ISortedSetList<E>> boolean binarySearchAddAll(final C list, final Collection<? extends E> listToAdd)
  {
    Checker.notNull(listToAdd, "listToAdd");

    boolean added = false;

    for (final E e : listToAdd)
    {
      // Every element is passed to the list's own add, and the result is true if any single add
      // returned true; an empty collection gives false.
      if (list.add(e) == true)
      {
        added = true;
      }
    }

    return added;
  }

  static final <E extends Comparable<E>, C extends List<E>> int binarySearchForAdd(final C list, final E e)
  {
    Checker.notNull(e, "elem");

    return convertIndex(Collections.binarySearch(list, e));
  }

  static final <E, C extends List<E>, CP extends Comparator<E>> int binarySearchForAdd(final C list, final E e, final CP comparator)
  {
    Checker.notNull(e, "elem");

    return convertIndex(Collections.binarySearch(list, e, comparator));
  }

  static final <E extends Comparable<E>, C extends List<E>> int indexOf(final C list, final Object elem)
  {
    Checker.notNull(elem, "elem");

    final int index = Collections.binarySearch(list, (E) elem);

    return (index >= 0) ? index : -1;
  }

  static final <E, C extends List<E>, CP extends Comparator<E>> int indexOf(final C list, final Object elem, final CP comparator)
  {
    Checker.notNull(elem, "elem");

    final int index = Collections.binarySearch(list, (E) elem, comparator);

    return (index >= 0) ? index : -1;
  }

  /**
   * @param result
   * @return Position to insert the element so that it becomes sorted. Returns -1 if the element already exists.
   */
  private static final int convertIndex(final int result)
  {
    // On a miss binarySearch returns -(insertionPoint + 1), so -3 becomes index 2 and -1 becomes
    // index 0; any result of zero or more is a match and is reported as -1.
    if (result < 0)
    {
      int index = -(result + 1);
      if (index < 0)
      {
        index = 0;
      }

      return index;
    }

    return -1;
  }

  public static final <E extends Comparable<E>> ISortedSetList<E> mostMemoryOptimal(final int capacity)
  {
    return new SortedArrayList<E>(capacity);
  }

  public static final <E> ISortedSetList<E> mostMemoryOptimal(final int capacity, final Comparator<E> comparator)
  {
    return new SortedArrayListComparator<E>(capacity, comparator);
  }
}
