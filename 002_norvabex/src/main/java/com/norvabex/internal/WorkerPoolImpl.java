/*
 * Manages a FIFO queue of runnables served by Worker threads, started on demand up to a fixed
 * capacity. queueAssignment adds a task under the queue lock and wakes waiting workers, then
 * starts a new worker if the worker array has a free slot. Workers call getAssignment, which waits
 * up to the idle timeout for work and retires the worker if the queue is still empty. The queue
 * list is guarded by its own monitor, and the worker array and count by the pool instance.
 * beginShutdown and restart toggle a flag that makes getAssignment return null.
 */
package com.norvabex.internal;

import com.norvabex.util.logging.Logger;
import com.norvabex.util.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class WorkerPoolImpl
{
  private static final Logger LOG = LoggerFactory.getLogger(WorkerPoolImpl.class);

  private final List<Runnable> assignments = new ArrayList<Runnable>();
  /**
   * Read without a lock at the start of getAssignment and again inside its wait loop.
   */
  private boolean shutdownInProgress;
  private int workerCount;
  private final long workerIdleTimeout;
  /**
   * Registered workers fill indices 0 to workerCount-1 with no gaps; unregisterWorker shifts later
   * entries down to keep it that way.
   */
  private final Worker[] workers;

  public WorkerPoolImpl(final int workerCapacity, final long workerIdleTimeout)
  {
    workers = new Worker[workerCapacity];
    this.workerIdleTimeout = workerIdleTimeout;
  }

  public void beginShutdown()
  {
    shutdownInProgress = true;

    clearAssignments();
  }

  private void clearAssignments()
  {
    synchronized (assignments)
    {
      if (LOG.isInfoEnabled() == true)
      {
        LOG.info("Clear all assignments. Size=" + assignments.size());
      }

      assignments.clear();
      // Wakes every waiting worker; each then finds the queue empty after its wait and exits.
      assignments.notifyAll();
    }
  }

  public Runnable getAssignment(final Worker worker)
  {
    if (shutdownInProgress)
    {
      return null;
    }

    synchronized (assignments)
    {
      // If there are no assignments available, wait until one is queued.
      // This loop is necessary because wait() does not guarantees to
      // block until notify or notifyAll is called, especially with
      // spurious wake-up in multicore/multiprocessor environments.

      boolean interrupted = false;
      try
      {
        while (assignments.size() == 0)
        {
          if (shutdownInProgress)
          {
            clearAssignments();

            return null;
          }

          try
          {
            if (LOG.isInfoEnabled() == true)
            {
              LOG.info("No assignments. Wait for " + workerIdleTimeout);
            }

            // A timeout of zero would make wait block until notified instead of timing out.
            assignments.wait(workerIdleTimeout);

            // Still empty after one wait, whether it timed out or woke early, so this worker ends.
            // It unregisters before the lock is released, so a later queue call starts a new one.
            if (assignments.size() == 0)
            {
              if (LOG.isInfoEnabled() == true)
              {
                LOG.info("No assignments. Exit");
              }

              unregisterWorker(worker);
              return null;
            }
          }
          catch (final InterruptedException e)
          {
            // The interrupt is recorded and restored in the finally block, so the loop keeps
            // waiting instead of ending the worker.
            interrupted = true;
          }
        }
      }
      finally
      {
        if (interrupted == true)
        {
          Thread.currentThread().interrupt();
        }
      }

      // Only reached with a non-empty queue, so this takes the oldest task or one queued with
      // forceFirst.
      final Runnable assignment = assignments.remove(0);
      if (LOG.isInfoEnabled() == true)
      {
        LOG.info("Get assignment " + assignment + ". Size=" + assignments.size());
      }

      return assignment;
    }
  }

  public int getAssignmentCount()
  {
    synchronized (assignments)
    {
      return assignments.size();
    }
  }

  public Runnable[] getAssignments(final boolean takeOver)
  {
    synchronized (assignments)
    {
      // Returns a snapshot; with takeOver the queue is also emptied, and the caller then holds the
      // only reference to those tasks.
      final Runnable[] result = assignments.toArray(new Runnable[assignments.size()]);
      if (LOG.isInfoEnabled() == true)
      {
        LOG.info("Get assignment list: " + result.length);
      }

      if (takeOver == true)
      {
        clearAssignments();
      }

      return result;
    }
  }

  public void queueAssignment(final Runnable assignment)
  {
    queueAssignment(assignment, false);
  }

  public void queueAssignment(final Runnable assignment, final boolean forceFirst)
  {
    if (assignment == null)
    {
      throw new IllegalArgumentException("assignment");
    }

    synchronized (assignments)
    {
      // indexOf compares with equals. For example, with queue [A, B], queueing B again is ignored,
      // while queueing B with forceFirst moves it to the front, giving [B, A].
      final int assignmentIndex = assignments.indexOf(assignment);
      if (assignmentIndex != -1)
      {
        if (LOG.isInfoEnabled() == true)
        {
          LOG.info("Assignment already exist " + assignment + " at " + assignmentIndex + ". Size=" + assignments.size());
        }

        if (forceFirst == false) // An already queued assignment is executed only once
        {
          return;
        }

        // Remove at index so that assignment with higher priority (first) is executed
        assignments.remove(assignmentIndex);
      }

      if (forceFirst == true)
      {
        assignments.add(0, assignment);
      }
      else
      {
        assignments.add(assignment);
      }

      if (LOG.isInfoEnabled() == true)
      {
        LOG.info("Add Assignment " + assignment + " at " + (forceFirst == true ? 0 : assignments.size() - 1));
      }

      assignments.notifyAll();
    }

    // A worker is started on each call while slots remain, even if idle workers are already
    // waiting, until workerCount reaches the array length.
    synchronized (this)
    {
      if (workerCount < workers.length)
      {
        final Worker worker = new Worker(this);
        registerWorker(worker);
        worker.start();
      }
    }
  }

  private synchronized void registerWorker(final Worker worker)
  {
    // The caller checks the count under this same monitor, so this throws only if registerWorker
    // is reached with the array already full.
    if (workerCount >= workers.length)
    {
      throw new IllegalStateException();
    }

    workers[workerCount++] = worker;
  }

  public void restart()
  {
    clearAssignments();

    // Clearing comes before the flag drops, so tasks queued during shutdown are discarded.
    shutdownInProgress = false;
  }

  synchronized void unregisterWorker(final Worker worker)
  {
    for (int workerIndex = 0; workerIndex < workers.length; workerIndex++)
    {
      if (worker == workers[workerIndex])
      {
        // Shifts the entries after the match one slot left; with count 3 and a match at index 0,
        // two entries move and slot 2 is cleared.
        System.arraycopy(workers, workerIndex + 1, workers, workerIndex, workerCount - workerIndex - 1);

        workers[--workerCount] = null;

        break;
      }
    }
  }
}
