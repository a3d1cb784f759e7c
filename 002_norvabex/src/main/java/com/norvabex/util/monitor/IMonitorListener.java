/*
 * Listener that receives SystemResourcesInfo snapshots through the consumer onEvent callback.
 */
package com.norvabex.util.monitor;

import com.norvabex.interfaces.IConsumer;

public interface IMonitorListener extends IConsumer<SystemResourcesInfo> {
    @Override
    void onEvent(SystemResourcesInfo info);
}
