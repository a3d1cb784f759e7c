package com.norvabex.util.logging;

/**
 * Interface for classes which need custom toString() implementation.
 */
public interface IToString {

   /**
    * Gather all attribute information of the object and
    * store them to specified builder.
    * @param s string builder
    * @param args context specific parameter
    */
   public void toStr(final ToString s, final Object args);

}
