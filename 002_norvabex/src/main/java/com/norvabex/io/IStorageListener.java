package com.norvabex.io;

import java.util.EventListener;

/**
 * Is told of changes to a watched file or folder.
 */
public interface IStorageListener extends EventListener {

	void storageChanged(StorageEvent event);

}
