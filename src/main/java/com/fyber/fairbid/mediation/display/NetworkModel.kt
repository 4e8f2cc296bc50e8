package com.fyber.fairbid.mediation.display

import app.mediation.NetworkModelExtra
import com.fyber.fairbid.internal.Constants

/**
 * One network of a waterfall, or the marketplace model built from an exchange bid. Only the name,
 * instance id and load timeout are read.
 */
class NetworkModel(
    private val name: String,
    id: Int,
    adType: Constants.AdType,
    type: Int,
    adUnitType: Int,
    private val instanceId: String,
    trackingUrls: List<Any>,
    data: Map<String, Any>,
    minPrice: Double,
    cpm: Double,
    floor: Double,
    ceiling: Double,
    extra: NetworkModelExtra,
    private val loadTimeout: Int
) {
    fun getName() = name

    fun getInstanceId() = instanceId

    /** The load timeout in seconds. */
    fun a() = loadTimeout
}
