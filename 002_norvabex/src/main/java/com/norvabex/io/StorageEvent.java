package com.norvabex.io;

import com.norvabex.util.Checker;

import java.util.Arrays;
import java.util.EventObject;

import org.eclipse.core.runtime.IPath;

/**
 * Event for storage activity within a workspace (e.g. files removed or changed).
 * 
 * This event tracks for an action that is only on a hinted source and not its associated
 * targets.
 * <p>
 */
public class StorageEvent extends EventObject
{
	private static final long serialVersionUID = -3821388539165114406L;

	// storage event types
	public static final int CHANGED = 0x2;
	/**
	 * The type values are distinct bits (0x2 and 0x4), but the constructor accepts any int.
	 */
	public static final int REMOVED = 0x4;

	public final int type;
	private final Object[] causes;

	/**
	 * Constructs a specific storage event where the type depends on what happened.
	 * 
	 * @param source
	 *        the source of the event; cannot be null
	 * @param type
	 *        the type of storage event
	 * @param causes
	 *        what caused the event; cannot be null
	 */
	public StorageEvent(Object source, int type, Object[] causes)
	{
		super(source);
		this.type = type;
		// The array is cloned on the way in and on the way out, so neither the caller nor users of
		// getCauses can change this event's causes. A null array throws NullPointerException here.
		this.causes = causes.clone();
	}

	/**
	 * Gets the causes associated with the storage event.
	 * 
	 * @return copy of causing objects
	 */
	public Object[] getCauses()
	{
		return causes.clone();
	}

	/**
	 * Utility routine to determine if this event was caused by or will affect the given
	 * path.
	 * 
	 * @param pathToCheck
	 *        path in question
	 * @return true if path is impacted by this storage event
	 */
	public boolean isForPath(IPath pathToCheck)
	{
		Checker.notNull(pathToCheck, "pathToCheck");

		for (Object cause : causes)
		{
			// Causes that are not IPath are ignored when matching.
			if (cause instanceof IPath)
			{
				IPath curPath = (IPath)cause;

				// an empty path matches any path
				if (curPath.isEmpty())
				{
					return true;
				}
				else if (curPath.equals(pathToCheck))
				{
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public String toString()
	{
		StringBuilder buf = new StringBuilder();
		buf.append("type=");
		buf.append(type);

		buf.append(", causes=");
		buf.append(Arrays.toString(causes));

		buf.append(", source=");
		buf.append(getSource());

		return buf.toString();
	}
}
