package com.norvabex.interfaces;

/**
 * Single abstract method, so a lambda can implement it.
 */
public interface IPredicate<T>
{
  /**
   * @param data
   * @return True if matches
   */
  boolean matches(final T data);
}
