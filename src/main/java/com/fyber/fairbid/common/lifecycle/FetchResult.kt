package com.fyber.fairbid.common.lifecycle

import com.fyber.fairbid.internal.Utils

/** A fetch's outcome at time; it succeeded when it has no fetchFailure. */
data class FetchResult(val time: Long, val fetchFailure: FetchFailure?) {
    fun isSuccess() = fetchFailure == null

    /** Makes failed results stamped with the clock's current time. */
    class a(private val clockHelper: Utils.a) {
        fun a(fetchFailure: FetchFailure) = FetchResult(clockHelper.getCurrentTimeMillis(), fetchFailure)
    }
}
