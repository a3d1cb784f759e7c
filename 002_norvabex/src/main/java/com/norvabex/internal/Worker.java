/*
 * Runs as a pool thread that keeps taking the next runnable from its WorkerPoolImpl and running it
 * until the pool returns null. A task's exception goes to its handleException if it implements
 * ISafeRunnable and is otherwise dropped, so the thread keeps serving the queue.
 */
package com.norvabex.internal;

import com.norvabex.util.MemoryUtil;
import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import org.eclipse.core.runtime.ISafeRunnable;

public class Worker extends Thread
{
  private static final Logger LOG = LoggerFactory.getLogger(Worker.class);

  private Runnable assignment;
  private final WorkerPoolImpl pool;

  public Worker(final WorkerPoolImpl pool)
  {
    this.pool = pool;
  }

  @Override
  public final void run()
  {
    try
    {
      MemoryUtil.dumpMemoryUsage(LOG, "Start Worker.run");

      // Get current assignment
      // Check if a new assignment has to be executed
      while ((assignment = pool.getAssignment(this)) != null)
      {
        try
        {
          // Run assignment
          assignment.run();
        }
        catch (final Exception x)
        {
          if (assignment instanceof ISafeRunnable)
          {
            ((ISafeRunnable) assignment).handleException(x);
          }
        }
        finally
        {
          assignment = null;
        }
      }
    }
    finally
    {
      // Cleanup current assignment
      assignment = null;

      // After an idle timeout getAssignment has already unregistered this worker, so this call
      // then finds no matching slot and changes nothing.
      pool.unregisterWorker(this);

      MemoryUtil.dumpMemoryUsage(LOG, "Finish Worker.run");
    }
  }
}
