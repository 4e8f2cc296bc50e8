package com.fyber.fairbid.common.concurrency

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor

/** A future completed by its owner; get() waits for it. */
class SettableFuture<V> private constructor() : CompletableFuture<V>() {
    fun set(value: V) = complete(value)

    fun setException(throwable: Throwable) = completeExceptionally(throwable)

    /** Runs listener on executor once this future completes, at once if it already has. */
    fun addListener(listener: Listener<V>, executor: Executor) {
        whenCompleteAsync({ result, error -> listener.onComplete(result, error) }, executor)
    }

    fun interface Listener<V> {
        fun onComplete(result: V, error: Throwable?)
    }

    companion object {
        @JvmStatic
        fun <V> create() = SettableFuture<V>()
    }
}
