package com.norvabex.interfaces;

/**
 * Property that reports its value type as a Class.
 */
public interface ITypedProp
{
  /**
   * @return The data type of the property.
   */
  Class<?> type();
}
