/*
 * Wraps one memory extractor and turns its heap reading into a new SystemResourcesInfo on each
 * getInfo call.
 */
package com.norvabex.util.monitor;

public class ResourceInfoExtractor {
    private static final boolean USE_RUNTIME = true;
    private final IMemoryExtractor memoryExtractor;

    ResourceInfoExtractor() {
        // Because the constant is true, the runtime-based extractor is the one built here.
        memoryExtractor = USE_RUNTIME ? new RuntimeMemoryExtractor() : new MXBeanMemoryExtractor();
    }

    public IMemoryExtractor getMemory() {
        return memoryExtractor;
    }

    public SystemResourcesInfo getInfo() {
        return new SystemResourcesInfo(memoryExtractor.getHeapMemoryUsage());
    }
}
