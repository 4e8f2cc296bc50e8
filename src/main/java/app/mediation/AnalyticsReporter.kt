/*
 * Turns each handler outcome into a named Event whose values start with the request context and
 * end with the report's own fields. Every report goes through send, the only caller of sink, so
 * sink sees events in call order and on the caller's thread. Reports that take a NetworkModel add
 * its name under "network"; the others carry no network key. The programmatic_*, pmn_* and
 * outcome_* reports have no analyticsEnabled parameter and always send.
 */
package app.mediation

import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement

/**
 * Builds one event per report and hands it to sink. The reports that take analyticsEnabled send
 * nothing when it is false.
 */
class AnalyticsReporter(private val sink: (Event) -> Unit) {
    /**
     * values keeps insertion order, so keys read back in the order send added them.
     */
    data class Event(val name: String, val values: Map<String, Any?>)

    /**
     * values holds the report's extra fields, which are added after the shared context keys.
     */
    private fun send(
        name: String,
        networkModel: NetworkModel?,
        placement: Placement,
        adUnit: AdUnit,
        mediationRequest: MediationRequest,
        auctionData: AuctionData,
        vararg values: Pair<String, Any?>
    ) {
        /**
         * A LinkedHashMap fixes the key order: network if any, then placement, ad_unit_type,
         * request_id and auction_data.
         */
        val event = linkedMapOf<String, Any?>()
        if (networkModel != null) {
            event["network"] = networkModel.getName()
        }
        event["placement"] = placement.getName()
        event["ad_unit_type"] = adUnit.adUnitType
        event["request_id"] = mediationRequest.requestId
        /**
         * The whole AuctionData is stored, not its fields; it is a data class, so printing it
         * shows all five values.
         */
        event["auction_data"] = auctionData
        /**
         * Map plus pairs copies into a new ordered map with the extras last; an extra that reused
         * a context key would replace that value.
         */
        sink(Event(name, event + values))
    }

    /**
     * Carries no network and checks no flag, so every call sends.
     */
    fun reportProgrammaticError(placement: Placement, adUnit: AdUnit, mediationRequest: MediationRequest, auctionData: AuctionData, errorMessage: String) =
        send("programmatic_error", null, placement, adUnit, mediationRequest, auctionData, "error_message" to errorMessage)

    fun reportProgrammaticResponse(networkModel: NetworkModel, placement: Placement, adUnit: AdUnit, mediationRequest: MediationRequest, auctionData: AuctionData) =
        send("programmatic_response", networkModel, placement, adUnit, mediationRequest, auctionData)

    /**
     * With analyticsEnabled false this returns without building an event; reportExchangeError,
     * reportRequest, reportSuccess, reportFailure and reportTimeout behave the same way.
     */
    fun reportExchangeResponse(placement: Placement, adUnit: AdUnit, mediationRequest: MediationRequest, auctionData: AuctionData, analyticsEnabled: Boolean) {
        if (analyticsEnabled) send("exchange_response", null, placement, adUnit, mediationRequest, auctionData)
    }

    fun reportExchangeError(placement: Placement, adUnit: AdUnit, mediationRequest: MediationRequest, auctionData: AuctionData, errorMessage: String, analyticsEnabled: Boolean) {
        if (analyticsEnabled) send("exchange_error", null, placement, adUnit, mediationRequest, auctionData, "error_message" to errorMessage)
    }

    fun reportRequest(placement: Placement, adUnit: AdUnit, mediationRequest: MediationRequest, auctionData: AuctionData, analyticsEnabled: Boolean) {
        if (analyticsEnabled) send("request", null, placement, adUnit, mediationRequest, auctionData)
    }

    fun reportPmnRequest(networkModel: NetworkModel, placement: Placement, adUnit: AdUnit, mediationRequest: MediationRequest, auctionData: AuctionData) =
        send("pmn_request", networkModel, placement, adUnit, mediationRequest, auctionData)

    fun reportSuccess(placement: Placement, adUnit: AdUnit, mediationRequest: MediationRequest, auctionData: AuctionData, elapsedTime: Long, analyticsEnabled: Boolean) {
        if (analyticsEnabled) send("success", null, placement, adUnit, mediationRequest, auctionData, "elapsed_time" to elapsedTime)
    }

    fun reportFailure(placement: Placement, adUnit: AdUnit, mediationRequest: MediationRequest, auctionData: AuctionData, errorMessage: String, elapsedTime: Long, analyticsEnabled: Boolean) {
        if (analyticsEnabled) send("failure", null, placement, adUnit, mediationRequest, auctionData, "error_message" to errorMessage, "elapsed_time" to elapsedTime)
    }

    /**
     * For elapsedTime 1000 and loadTimeout 1, the values end with elapsed_time 1000 and then
     * load_timeout 1.
     */
    fun reportTimeout(placement: Placement, adUnit: AdUnit, mediationRequest: MediationRequest, auctionData: AuctionData, elapsedTime: Long, loadTimeout: Int, analyticsEnabled: Boolean) {
        if (analyticsEnabled) send("timeout", null, placement, adUnit, mediationRequest, auctionData, "elapsed_time" to elapsedTime, "load_timeout" to loadTimeout)
    }

    fun reportPmnSuccess(networkModel: NetworkModel, placement: Placement, adUnit: AdUnit, mediationRequest: MediationRequest, auctionData: AuctionData, elapsedTime: Long) =
        send("pmn_success", networkModel, placement, adUnit, mediationRequest, auctionData, "elapsed_time" to elapsedTime)

    fun reportPmnFailure(networkModel: NetworkModel, placement: Placement, adUnit: AdUnit, mediationRequest: MediationRequest, auctionData: AuctionData, errorMessage: String, elapsedTime: Long) =
        send("pmn_failure", networkModel, placement, adUnit, mediationRequest, auctionData, "error_message" to errorMessage, "elapsed_time" to elapsedTime)

    /**
     * Unlike reportTimeout, this always sends and adds the model's name.
     */
    fun reportPmnTimeout(networkModel: NetworkModel, placement: Placement, adUnit: AdUnit, mediationRequest: MediationRequest, auctionData: AuctionData, elapsedTime: Long, loadTimeout: Int) =
        send("pmn_timeout", networkModel, placement, adUnit, mediationRequest, auctionData, "elapsed_time" to elapsedTime, "load_timeout" to loadTimeout)

    fun reportOutcomeSuccess(placement: Placement, adUnit: AdUnit, mediationRequest: MediationRequest, auctionData: AuctionData, elapsedTime: Long) =
        send("outcome_success", null, placement, adUnit, mediationRequest, auctionData, "elapsed_time" to elapsedTime)

    fun reportOutcomeFailure(placement: Placement, adUnit: AdUnit, mediationRequest: MediationRequest, auctionData: AuctionData, errorMessage: String, elapsedTime: Long) =
        send("outcome_failure", null, placement, adUnit, mediationRequest, auctionData, "error_message" to errorMessage, "elapsed_time" to elapsedTime)

    fun reportPmnOutcomeSuccess(networkModel: NetworkModel, placement: Placement, adUnit: AdUnit, mediationRequest: MediationRequest, auctionData: AuctionData, elapsedTime: Long) =
        send("pmn_outcome_success", networkModel, placement, adUnit, mediationRequest, auctionData, "elapsed_time" to elapsedTime)

    fun reportPmnOutcomeFailure(networkModel: NetworkModel, placement: Placement, adUnit: AdUnit, mediationRequest: MediationRequest, auctionData: AuctionData, errorMessage: String, elapsedTime: Long) =
        send("pmn_outcome_failure", networkModel, placement, adUnit, mediationRequest, auctionData, "error_message" to errorMessage, "elapsed_time" to elapsedTime)
}
