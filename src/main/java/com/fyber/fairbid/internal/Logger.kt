/*
 * Sends each debug message to Android's log under the tag "Mediation".
 */
package com.fyber.fairbid.internal

import android.util.Log

object Logger {
    @JvmStatic
    fun debug(message: String) {
        Log.d("Mediation", message)
    }
}
