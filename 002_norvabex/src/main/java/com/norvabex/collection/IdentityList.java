/*
 * Keeps a set of objects that are told apart by reference identity, not by equals, backed by an
 * IdentityHashMap whose values only mark presence. add and remove lock the map and reject null. A
 * duplicate add or a missing remove logs a warning and returns false, and a change is logged at
 * info level after the lock is released. getClone copies the keys under the same lock, so callers
 * can iterate the copy without holding it.
 */
package com.norvabex.collection;

import com.norvabex.util.Checker;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;

public class IdentityList<T>
{
  private static final Logger LOG = LoggerFactory.getLogger(IdentityList.class);

  private final IdentityHashMap<T, Boolean> objects;

  public IdentityList(final int expectedMaxSize)
  {
    objects = new IdentityHashMap<>(expectedMaxSize);
  }

  public boolean add(final T object)
  {
    Checker.notNull(object, "object");

    synchronized (objects)
    {
      // containsKey compares by reference, so an object that is equal to a stored one but is a
      // distinct instance is still added.
      if (objects.containsKey(object) == true)
      {
        LOG.warn("Object already added: " + object);

        return false;
      }

      objects.put(object, Boolean.TRUE);
    }

    if (LOG.isInfoEnabled() == true)
    {
      LOG.info("Add object: " + object);
    }

    return true;
  }

  public boolean remove(final T object)
  {
    Checker.notNull(object, "object");

    synchronized (objects)
    {
      final Boolean removed = objects.remove(object);
      if (removed == null)
      {
        LOG.warn("Object does not exist: " + object);

        return false;
      }
    }

    if (LOG.isInfoEnabled() == true)
    {
      LOG.info("Remove object: " + object);
    }

    return true;
  }

  public Collection<T> getClone()
  {
    final Collection<T> out;
    synchronized (objects)
    {
      if (objects.size() > 0)
      {
        out = new ArrayList<T>(objects.keySet());
      }
      else
      {
        // The empty case returns the shared immutable empty list, so callers cannot add to the
        // result.
        out = Collections.emptyList();
      }
    }

    return out;
  }
}
