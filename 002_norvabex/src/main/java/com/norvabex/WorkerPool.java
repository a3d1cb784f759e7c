package com.norvabex;

import com.norvabex.internal.WorkerPoolImpl;

/**
 * Pool of worker threads processing queued assignments;
 * idle workers are disposed after a timeout.
 */
public class WorkerPool {
    
    /**
     * 30 seconds, in milliseconds.
     */
    private static final long DEFAULT_WORKER_IDLE_TIMEOUT = 30 * 1000;
    
    private final WorkerPoolImpl impl;

    /**
     * Uses the 30-second idle timeout.
     */
    public WorkerPool(int workerCapacity) {
        this(workerCapacity, DEFAULT_WORKER_IDLE_TIMEOUT);
    }

    /**
     * Creates instance with specified idle timeout.
     * 
     * @param workerCapacity Number of worker threads to be used
     * @param workerIdleTimeout Surviving interval (ms) of Idle worker before being disposed 
     */
    public WorkerPool(int workerCapacity, long workerIdleTimeout) {
        // All behaviour lives in the implementation; this class only forwards calls and adds no
        // checks or locking of its own.
        impl = new WorkerPoolImpl(workerCapacity, workerIdleTimeout);
    }
    
    /**
     * Stops all pool worker threads.
     * @see #restart()
     */
    public void beginShutdown() {
        impl.beginShutdown();
    }
    
    /**
     * @return Number of all units of work currently in pool, 
     *         be it queued or started.
     */
    public int getAssignmentCount() {
        return impl.getAssignmentCount();
    }
    
    /**
     * @return Non-started assignments.
     * @see #getAssignments(boolean)
     * @see #queueAssignment(Runnable)
     */
    public Runnable[] getAssignments() {
        // With false, queued assignments are only reported and stay in the queue.
        return getAssignments(false);
    }
    
    /**
     * @param takeOver Whether an assignment should be removed to the caller.
     * @return Same as {@link #getAssignments()}; may be empty. 
     * @see #queueAssignment(Runnable)
     */
    public Runnable[] getAssignments(boolean takeOver) {
        return impl.getAssignments(takeOver);
    }
    
    /**
     * Schedule assignment at the end of the assignment queue.
     * @see #getAssignments(boolean)
     */
    public void queueAssignment(Runnable assignment) {
        // Appended behind every assignment already queued.
        queueAssignment(assignment, false);
    }
    
    /**
     * Schedule assignment at front of the assignment queue
     * if {@code forceFirst} is {@code true}, otherwise 
     * schedule assignment at the end of the assignment queue.
     * @see #getAssignments(boolean)
     */
    public void queueAssignment(Runnable assignment, boolean forceFirst) {
        // forceFirst true places the assignment ahead of those already waiting.
        impl.queueAssignment(assignment, forceFirst);
    }
    
    /**
     * Let all pool worker threads get started again.
     * @see #beginShutdown()
     */
    public void restart() {
        impl.restart();
    }
}
