/*
 * Runs tasks one at a time, in submission order, on one background thread that the constructor
 * starts. execute appends a task and wakes the worker. The worker starts each task, then blocks on
 * that task's monitor until it no longer reports inProgress, so a task starts only after the one
 * before it ends. Cancelling either terminates the running task or marks a queued one Canceled,
 * which the worker then skips.
 */
package com.talnerix.pointofsale.posBaxiIris;

import android.util.Log;

import com.talnerix.pointofsale.posBaxiIris.tasks.Task;

import java.util.LinkedList;

public class WorkerQueue {
    /**
     * Pending tasks in FIFO order; also the lock and monitor that execute, cancelTask,
     * terminateAll and the worker share.
     */
    private final LinkedList<Task> queue = new LinkedList<Task>();
    private final PoolWorker thread;
    /**
     * Volatile because cancelTask and terminateAll read it from other threads while the worker
     * sets and clears it.
     */
    private volatile Task currentTask;

    public WorkerQueue() {
        thread = new PoolWorker();
        thread.start();
    }

    public void execute(Task task) {
        synchronized (queue) {
            queue.addLast(task);
            // Wakes the worker if it is waiting on an empty queue.
            queue.notify();
        }
    }

    public void cancelTask(String taskID) {
        Log.i("posBaxi", "terminate called");
        // Read once: the worker clears currentTask when the task ends.
        Task running = currentTask;
        // IDs are matched ignoring case.
        if (running != null && running.getCallbackId().equalsIgnoreCase(taskID)) {
            Log.i("posBaxi", "terminate currentTask");
            running.terminate();
        } else {
            synchronized (queue) {
                for (Task task : queue) {
                    if (task.getCallbackId().equalsIgnoreCase(taskID)) {
                        Log.i("posBaxi", "terminate task from queue");
                        task.setTaskState(Task.TaskState.Canceled);
                        // Only the first queued match is marked; a later task with the same ID
                        // still runs.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Drops all pending tasks, then terminates the running one, as cancelTask does. Waiting for it
     * here would block the main thread, on which its end is handled.
     */
    public void terminateAll() {
        synchronized (queue) {
            queue.clear();
            // A woken worker finds the queue empty and waits again.
            queue.notify();
        }
        Task task = currentTask;
        if (task != null) {
            task.terminate();
        }
    }

    private class PoolWorker extends Thread {
        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            while (true) {
                synchronized (queue) {
                    while (queue.isEmpty()) {
                        try {
                            queue.wait();
                        } catch (InterruptedException ignored) {
                        }
                    }
                    currentTask = queue.removeFirst();
                }

                try {
                    // A task marked Canceled while it was queued is dropped without running
                    // execute.
                    if (currentTask.getTaskState() != Task.TaskState.Canceled) {
                        currentTask.execute();
                        // The worker must hold the task's lock to wait on it, so the task has to
                        // notify on that same object once inProgress turns false, or this loop
                        // never ends.
                        synchronized (currentTask) {
                            while (currentTask.inProgress()) {
                                try {
                                    currentTask.wait();
                                } catch (InterruptedException ignored) {
                                }
                            }
                        }
                    }
                    currentTask = null;
                } catch (RuntimeException e) {
                    Log.i("posBaxi", "RuntimeException", e);
                    // The page gets the error under the task's callbackId, and the task is done.
                    currentTask.handlePostError(e.toString());
                    currentTask = null;
                }
            }
        }
    }
}
