package com.norvabex.io;

import java.io.File;

/**
 * Decides how a deletion goes on after a failure, and hears of each deleted path.
 */
public interface IDeleteProgressMonitor {

	enum Action {
		RETRY, IGNORE, CANCEL
	}

	Action itemListFailed(File dir, int attempt);

	Action itemDeleteFailed(File path, int attempt);

	/**
	 * @return false when the deletion is to stop
	 */
	boolean itemDeleted(File path);

}
