/*
 * Counts calls safely across threads and logs the message followed by the running total at info
 * level on every reportAt-th call.
 */
package com.norvabex.util.logging;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Appends specified message to logging with each n-th call.
 */
public class CallCounter {

   private static final Logger DEF_LOG = LoggerFactory.getLogger(CallCounter.class);

   private final long reportAt;
   private final Logger logger;
   private final String logMsg;
   private final boolean toCount;

   private final AtomicLong count = new AtomicLong();

   public CallCounter(long logEachNTimes, Logger log, String message) {
      // A zero or negative interval falls back to 1000, so a line is logged at the 1000th and
      // 2000th calls.
      this.reportAt = (logEachNTimes > 0) ? logEachNTimes : 1000;
      this.logger = (log != null) ? log : DEF_LOG;
      this.logMsg = (message != null) ? message : "Call ";
      // Read once here: if info is off at construction, increment never counts, even if the level
      // changes later.
      this.toCount = this.logger.isInfoEnabled();
   }

   public void increment() {
      if (!toCount) {
         return;
      }

      final long newCount = count.incrementAndGet();
      if (newCount % reportAt == 0) {
         logger.info(logMsg + newCount);
      }
   }

}
