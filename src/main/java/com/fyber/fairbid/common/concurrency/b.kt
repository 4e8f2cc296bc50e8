package com.fyber.fairbid.common.concurrency

/** Passes source's outcome, result or error, on to target. */
class b<V>(source: SettableFuture<V>, private val target: SettableFuture<V>) : SettableFuture.Listener<V> {
    override fun onComplete(result: V, error: Throwable?) {
        if (error != null) target.setException(error) else target.set(result)
    }
}
