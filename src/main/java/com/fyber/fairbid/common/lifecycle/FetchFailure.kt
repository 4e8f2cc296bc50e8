/*
 * Pairs a failure category with an optional message and, as a data class, compares equal by value;
 * UNKNOWN is one shared instance with both fields set.
 */
package com.fyber.fairbid.common.lifecycle

import com.fyber.fairbid.ads.RequestFailure

data class FetchFailure(val errorType: RequestFailure, val message: String?) {
    companion object {
        @JvmField
        val UNKNOWN = FetchFailure(RequestFailure.UNKNOWN, "Unknown error")
    }
}
