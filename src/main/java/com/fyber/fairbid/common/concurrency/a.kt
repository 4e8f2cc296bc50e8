package com.fyber.fairbid.common.concurrency

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/** Bounds a future's wait with a timeout. */
object a {
    private class Timeout(timeout: Int, unit: TimeUnit) : TimeoutException("No result within $timeout $unit")

    /** A new future that takes future's outcome, or fails with a timeout error when the time runs out first. */
    @JvmStatic
    fun <V> a(future: SettableFuture<V>, executor: ScheduledExecutorService, timeout: Int, unit: TimeUnit): SettableFuture<V> {
        val bounded = SettableFuture.create<V>()
        future.addListener(b(future, bounded), executor)
        val timer = executor.schedule({ bounded.setException(Timeout(timeout, unit)) }, timeout.toLong(), unit)
        bounded.addListener({ _, _ -> timer.cancel(false) }, executor)
        return bounded
    }

    /** True exactly for the timeout error of a(future, ...). */
    @JvmStatic
    fun a(throwable: Throwable?) = throwable is Timeout
}
