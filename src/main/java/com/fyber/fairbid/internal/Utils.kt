/*
 * Wraps System.currentTimeMillis in an instance so it can be passed around as a clock.
 */
package com.fyber.fairbid.internal

object Utils {
    /** The clock. */
    class a {
        fun getCurrentTimeMillis() = System.currentTimeMillis()
    }
}
