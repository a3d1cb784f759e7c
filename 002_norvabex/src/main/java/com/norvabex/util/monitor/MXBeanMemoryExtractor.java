/*
 * Reads heap usage from the platform memory MXBean, which is obtained once at construction.
 */
package com.norvabex.util.monitor;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;

final class MXBeanMemoryExtractor implements IMemoryExtractor {
    private final MemoryMXBean bean;
    MXBeanMemoryExtractor() {
        // The bean is cached, and each call queries it for a fresh snapshot.
        bean = ManagementFactory.getMemoryMXBean();
    }

    @Override
    public MemoryUsage getHeapMemoryUsage() {
        return bean.getHeapMemoryUsage();
    }
}
