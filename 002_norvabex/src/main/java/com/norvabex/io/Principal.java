package com.norvabex.io;

import com.norvabex.interfaces.IPrincipal;

/**
 * A file owner or group: its name and its id.
 */
public class Principal implements IPrincipal {

	private final String name;
	private final Object id;

	public Principal(String name, Object id) {
		this.name = name;
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Object getId() {
		return id;
	}

	@Override
	public String toString() {
		return name + " (" + id + ")"; //$NON-NLS-1$ //$NON-NLS-2$
	}

}
