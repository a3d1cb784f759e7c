/*
 * Samples heap usage on one maximum-priority scheduled thread. When usage is at or above a given
 * percentage of the maximum heap, it logs a warning and fires the snapshot to listeners through
 * the base producer, at most once per report period. The single instance comes from getInstance.
 * startMonitoring builds the executor and task, and stopMonitoring removes and shuts it down,
 * after which monitoring can start again; repeated starts or stops only log a warning.
 */
package com.norvabex.util.monitor;

import com.norvabex.util.BaseProducer;
import com.norvabex.util.Checker;
import com.norvabex.util.ThreadFactory;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.lang.management.MemoryUsage;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SystemResourcesMonitor extends BaseProducer<SystemResourcesInfo, IMonitorListener> {
    private static final Logger LOG = LoggerFactory.getLogger(SystemResourcesMonitor.class);

    private final ResourceInfoExtractor infoExtractor;
    private ScheduledThreadPoolExecutor executor;

    private SystemResourcesMonitor() {
        super(1, SystemResourcesMonitor.class);
        infoExtractor = new ResourceInfoExtractor();
    }

    public final ResourceInfoExtractor getInfoExtractor() {
        return infoExtractor;
    }

    public void startMonitoring(int percentMemoryProblem, int reportPeriod) {
        synchronized(this) {
            if(executor == null) {
                final Runnable task = new MonitorTask(percentMemoryProblem, reportPeriod);
                executor = new ScheduledThreadPoolExecutor(1, new ThreadFactory(Thread.MAX_PRIORITY));
                // An initial delay of zero samples at once, and the period is a tenth of the
                // report period, so 60000 gives a sample every 6000 ms.
                executor.scheduleAtFixedRate(task, 0, reportPeriod/10, TimeUnit.MILLISECONDS);
                return;
            }
        }
        LOG.warn("Monitor already started");
    }

    public void stopMonitoring() {
        // The executor is swapped out under the lock so only one caller gets it, and shutdown runs
        // outside the lock to stop further periodic runs.
        ScheduledThreadPoolExecutor executor;
        synchronized(this) {
            executor = this.executor;
            this.executor = null;
        }
        if(executor == null) {
            LOG.warn("Monitor not started or already stopped");
            return;
        }
        executor.shutdown();
    }

    public final static SystemResourcesMonitor getInstance() {
        return INSTANCE;
    }

    private static final SystemResourcesMonitor INSTANCE = new SystemResourcesMonitor();

    private final class MonitorTask implements Runnable {

        private final int percentMemoryProblem;
        private final int reportPeriod;
        /**
         * Counts over-threshold samples since the last alert or the last sample below the
         * threshold. Only the scheduler thread touches these fields, since fixed-rate runs never
         * overlap.
         */
        private int count;
        private long lastTimeReport;

        MonitorTask(int percentMemoryProblem, int reportPeriod) {
            this.percentMemoryProblem = Checker.inRange(percentMemoryProblem, "percentMemoryProblem", 1, 99);
            this.reportPeriod = Checker.inRange(reportPeriod, "reportPeriod", 5000, 10*60*1000);
            count = 0;
            // Starting the clock here means no alert can fire until a full report period after the
            // task is created.
            lastTimeReport = System.currentTimeMillis();
        }

        @Override
        public void run() {
            try {
                final SystemResourcesInfo info = infoExtractor.getInfo();
                final MemoryUsage memory = info.getHeapMemoryUsage();
                final long max = memory.getMax();
                // The product is computed as a long: at 80 percent and a max of 1,000,000,000
                // bytes, the threshold is 800,000,000.
                final long maxProblem = percentMemoryProblem*max/100L;
                final long used = memory.getUsed();
                if(used >= maxProblem) {
                    count++;
                    long now = System.currentTimeMillis();
                    // An alert needs strictly more than reportPeriod ms since the last one, and
                    // sending it resets both the count and the clock.
                    if(now > lastTimeReport+reportPeriod) {
                        LOG.warn("!!! Memory problem:" + count + ": " + info);
                        fire(info);
                        count = 0;
                        lastTimeReport = now;
                    }
                    else if(LOG.isInfoEnabled()) LOG.info("Memory problem " + count + ": " + info);
                }
                else {
                    if(LOG.isDebugEnabled()) LOG.debug("No Memory problem " + count + ": " + info);
                    count = 0;
                }
            } catch(Throwable e) {
                LOG.warn("Cannot report memory problem", e);
            }
        }

        @Override
        public String toString() {
            return "Memory Monitor";
        }
    }
}
