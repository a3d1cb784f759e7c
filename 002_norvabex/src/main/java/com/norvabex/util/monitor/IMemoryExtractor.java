/*
 * Abstracts where a heap MemoryUsage snapshot is read from.
 */
package com.norvabex.util.monitor;

import java.lang.management.MemoryUsage;

public interface IMemoryExtractor {
    MemoryUsage getHeapMemoryUsage();
}
