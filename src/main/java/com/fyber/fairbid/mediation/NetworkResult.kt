/*
 * Pairs a fetch's FetchResult, model, adapter and request id with the auction values reported for
 * it. Builder takes the four required parts in its constructor and the auction values through
 * chained setters, each of which returns the builder itself.
 */
package com.fyber.fairbid.mediation

import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.display.NetworkModel

/** A network's fetch outcome with the auction's values for it. */
class NetworkResult(
    val fetchResult: FetchResult,
    val networkModel: NetworkModel,
    val adapter: NetworkAdapter,
    val requestId: Int,
    val pricingValue: Double,
    val demandSource: String?,
    val advertiserDomain: String?,
    val creativeId: String?,
    val campaignId: String?
) {
    class Builder(
        private val fetchResult: FetchResult,
        private val networkModel: NetworkModel,
        private val adapter: NetworkAdapter,
        private val requestId: Int
    ) {
        /**
         * Without a setter call, pricingValue stays 0.0 and the other auction values stay null.
         */
        private var pricingValue = 0.0
        private var demandSource: String? = null
        private var advertiserDomain: String? = null
        private var creativeId: String? = null
        private var campaignId: String? = null

        fun setPricingValue(pricingValue: Double) = apply { this.pricingValue = pricingValue }

        fun setDemandSource(demandSource: String) = apply { this.demandSource = demandSource }

        fun setAdvertiserDomain(advertiserDomain: String?) = apply { this.advertiserDomain = advertiserDomain }

        fun setCreativeId(creativeId: String?) = apply { this.creativeId = creativeId }

        fun setCampaignId(campaignId: String?) = apply { this.campaignId = campaignId }

        /**
         * Each build copies the current values into a new NetworkResult, so later setter calls
         * don't change one already built.
         */
        fun build() = NetworkResult(
            fetchResult, networkModel, adapter, requestId, pricingValue, demandSource, advertiserDomain, creativeId, campaignId
        )
    }
}
