/*
 * Keeps one task repeating through single-shot schedules: every run first books a retry after
 * timeout, and an acknowledgement replaces that booking with a run after interval. The instance
 * lock guards task and nextRun across callers and the scheduler thread.
 */
package com.pelrovio.core.sensor.utils

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Runs an enqueued task again and again on its own thread until reset. After each run the next
 * one follows the interval once onCommandSuccessful acknowledges the run, or the timeout when no
 * acknowledgement comes.
 */
class RepeatedCommandScheduler(
        private val interval: Long = 1000,
        private val timeout: Long = 3000
) {
    /**
     * Runs execute one at a time on this daemon thread.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "RepeatedCommandScheduler").apply { isDaemon = true } }
    private var task: Runnable? = null
    private var nextRun: ScheduledFuture<*>? = null

    @Synchronized
    fun enqueueRepeatedTask(task: Runnable) {
        this.task = task
        // Enqueueing replaces any earlier task, cancels its pending run, and starts the new task
        // at once.
        schedule(task, 0)
    }

    @Synchronized
    fun onCommandSuccessful() {
        // With the defaults, an acknowledgement arriving 200 into a run books the next run 1000
        // later, replacing the retry booked 3000 after the run began; after reset, this does
        // nothing.
        task?.let { schedule(it, interval) }
    }

    @Synchronized
    fun reset() {
        nextRun?.cancel(false)
        nextRun = null
        task = null
    }

    private fun schedule(task: Runnable, delay: Long) {
        nextRun?.cancel(false)
        nextRun = executor.schedule({ run(task) }, delay, TimeUnit.MILLISECONDS)
    }

    private fun run(task: Runnable) {
        // The retry after the timeout is scheduled before the run, so an acknowledgement that
        // arrives during the run replaces it.
        synchronized(this) {
            // A run whose task was reset or replaced after the run was booked returns without
            // running.
            if (this.task !== task) return
            schedule(task, timeout)
        }
        task.run()
    }
}
