/*
 * Keeps receivers per id in copy-on-write lists, so registering or removing one during a dispatch
 * leaves that dispatch's list unchanged.
 */
package com.fyber.fairbid.sdk.testsuite.bus

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** Hands each message posted to eventBusMainThread to the receivers registered for its what, on the main looper. */
object EventBus {
    private val receivers = ConcurrentHashMap<Int, CopyOnWriteArrayList<(Any?) -> Unit>>()

    @JvmField
    val eventBusMainThread = Handler(Looper.getMainLooper()) { message ->
        receivers[message.what]?.forEach { it(message.obj) }
        // Returning true marks every message handled, including one with no receivers.
        true
    }

    @JvmStatic
    fun hasReceivers(id: Int) = !receivers[id].isNullOrEmpty()

    @JvmStatic
    fun registerReceiver(id: Int, receiver: (Any?) -> Unit) {
        // Registering the same lambda twice adds it twice; unregister removes one copy.
        receivers.getOrPut(id) { CopyOnWriteArrayList() }.add(receiver)
    }

    @JvmStatic
    fun unregisterReceiver(id: Int, receiver: (Any?) -> Unit) {
        receivers[id]?.remove(receiver)
    }
}
