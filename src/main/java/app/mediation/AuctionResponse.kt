package app.mediation

import com.fyber.fairbid.mediation.display.NetworkModel

/** A programmatic auction's answer: the winning ad and the waterfall's network models. */
class AuctionResponse(val pmnAd: PmnAd, val auctionData: AuctionData, val networkModels: List<NetworkModel>) {
    data class PmnAd(val pmnId: String)
}

/** An exchange auction's answer: the winning bid. */
class ExchangeAuctionResponse(val auctionData: AuctionData, val bidInfo: BidInfo) {
    data class BidInfo(val price: Double)
}

data class AuctionData(
    private val pricingValue: Double,
    private val demandSource: String,
    private val advertiserDomain: String?,
    private val creativeId: String?,
    private val campaignId: String?
) {
    fun getPricingValue() = pricingValue

    fun getDemandSource() = demandSource

    fun getAdvertiserDomain() = advertiserDomain

    fun getCreativeId() = creativeId

    fun getCampaignId() = campaignId
}
