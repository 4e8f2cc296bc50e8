package com.fyber.fairbid.mediation.adapter

import com.fyber.fairbid.mediation.abstr.NetworkAdapter

/** Holds the adapters by canonical name. */
class AdapterPool(vararg adapters: NetworkAdapter) {
    private val adapters = adapters.associateBy { it.getCanonicalName() }

    /** The adapter named name, or null. */
    fun a(name: String, flag: Boolean): NetworkAdapter? = adapters[name]
}
