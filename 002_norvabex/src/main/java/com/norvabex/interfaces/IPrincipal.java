package com.norvabex.interfaces;

/**
 * A file owner or group.
 */
public interface IPrincipal {

  String getName();

  Object getId();

}
