/*
 * Freezes a builder's settings into the options an adapter reads in fetch. The builder's fields
 * are read once, at construction, so later changes to the builder reach no options already made.
 */
package com.fyber.fairbid.common.lifecycle

import app.mediation.AuctionResponse
import app.mediation.ExchangeAuctionResponse
import app.mediation.ScreenUtils
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement

/** What an adapter fetches, read from the builder a when the options are made. */
class FetchOptions(builder: a, marker: Any?) {
    private val networkName = builder.networkName
    private val adType = builder.adType
    private val placement = builder.d
    private val networkInstanceId = builder.e
    private val pmnAd = builder.f
    private val g = builder.g
    private val exchangeBidInfo = builder.h

    fun getAdType() = adType

    fun getNetworkInstanceId() = networkInstanceId

    fun getPmnAd() = pmnAd

    /**
     * An unset placement prints as null rather than failing.
     */
    override fun toString() = "FetchOptions(network=$networkName, adType=$adType, placement=${placement?.getName()}, " +
        "instanceId=$networkInstanceId, pmnAd=$pmnAd, g=$g, exchangeBidInfo=$exchangeBidInfo)"

    /**
     * networkName, adType and screenUtils are required; d through h start null or false and are
     * assigned before the options are built.
     */
    class a(val networkName: String, val adType: Constants.AdType, val screenUtils: ScreenUtils) {
        @JvmField var d: Placement? = null
        @JvmField var e: String? = null
        @JvmField var f: AuctionResponse.PmnAd? = null
        @JvmField var g = false
        @JvmField var h: ExchangeAuctionResponse.BidInfo? = null
        @JvmField var i: MediationRequest.InternalBannerOptions? = null
    }
}
