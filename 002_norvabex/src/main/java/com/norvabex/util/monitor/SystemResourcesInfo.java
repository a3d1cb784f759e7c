/*
 * Immutable holder of one heap MemoryUsage snapshot, with helpers that format byte counts as
 * megabytes.
 */
package com.norvabex.util.monitor;

import java.lang.management.MemoryUsage;

public final class SystemResourcesInfo {
    /**
     * Decimal megabytes: bytes are divided by one million, so 1,500,000 bytes formats as "1.500
     * MB" with three decimals.
     */
    private static final float COEFFICIENT_MB = 1e6f;
    private final MemoryUsage heap;

    SystemResourcesInfo(MemoryUsage heap) {
        this.heap = heap;
    }

    public final MemoryUsage getHeapMemoryUsage() {
        return heap;
    }

    @Override
    public String toString() {
        return "HeapMemory: " + toStr(heap);
    }

    public static final String toStrMB(long memory) {
        return String.format("%.3f MB", memory/COEFFICIENT_MB);
    }

    public static final String toStr(MemoryUsage memory) {
        // A null snapshot prints as a placeholder instead of throwing.
        if(memory == null) return "<null>";
        return String.format("used=%.3f MB, committed=%.3f, max=%.3f MB",
            memory.getUsed()/COEFFICIENT_MB, memory.getCommitted()/COEFFICIENT_MB, memory.getMax()/COEFFICIENT_MB);
    }
}
