/*
 * Runs the load step after an auction is won: it turns a programmatic or exchange auction response
 * into a fetch on the matching network adapter, then settles the shared auctionResultFuture with a
 * NetworkResult or an exception. processProgrammaticResponse and processExchangeResponse look up
 * the adapter in the pool under a lock, fill a FetchOptions builder and hand off to
 * startNetworkRequest. startNetworkRequest starts the fetch, passes its future through
 * fetchWithTimeout and attaches a FetchCompletionListener to the future that comes back. That
 * listener reports analytics, posts load status events through postLoadStatus and sets
 * auctionResultFuture. Every future listener here runs on executorService.
 */
package app.mediation

import app.errors.MarketplaceAdapterNotFoundException
import app.errors.ProgrammaticAdapterNotFoundException
import app.errors.WaterfallNetworkMissingException
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.fairbid.sdk.testsuite.bus.EventBus
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Holds the context of one auction that every report and fetch on this handler shares;
 * FetchCompletionListener is a nested, not inner, class and reads placement, adUnit,
 * mediationRequest, analyticsReporter, logger and fetchResultFactory back through its handler
 * reference, so these must stay readable from outside.
 */
class AuctionRequestHandler(
    val placement: Placement,
    val adUnit: AdUnit,
    val mediationRequest: MediationRequest,
    val adapterPool: AdapterPool,
    val screenUtils: ScreenUtils,
    val fetchResultFactory: FetchResult.a,
    val analyticsReporter: AnalyticsReporter,
    val clockHelper: Utils.a,
    val executorService: ScheduledExecutorService,
    val analyticsEnabled: Boolean,
    val logger: Logger
) {
    /**
     * The one future that both process methods return: it gets an exception when an adapter or
     * waterfall entry is missing, or a NetworkResult from FetchCompletionListener once the fetch
     * ends, except that a CANCELED fetch result leaves it unset by that listener.
     */
    val auctionResultFuture: SettableFuture<NetworkResult?> = SettableFuture.create()

    /**
     * Handles a programmatic win: it finds the adapter for pmnAd.pmnId, matches it to a network
     * model from the response by canonical name, reports the response, then starts the fetch with
     * pmnAd in the options; the future is returned at once and completes later.
     */
    fun processProgrammaticResponse(auctionResponse: AuctionResponse): SettableFuture<NetworkResult?> {
        val pmnAd = auctionResponse.pmnAd
        val auctionData = auctionResponse.auctionData
        logger.log("processProgrammaticResponse called for : [$pmnAd]")
        // The pool is locked only for the lookup; processExchangeResponse locks the same object,
        // so lookups from both paths never overlap.
        val adapter = synchronized(adapterPool) {
            adapterPool.a(
                pmnAd.pmnId,
                true
            )
        }
        // This covers both a null adapter and an adapter of another type; either one ends the call
        // with a reported error and ProgrammaticAdapterNotFoundException on the future, and no
        // fetch is started.
        if (adapter !is ProgrammaticNetworkAdapter) {
            analyticsReporter.reportProgrammaticError(
                placement,
                adUnit,
                mediationRequest,
                auctionData,
                "The programmatic adapter could not be found"
            )
            logger.log("processExchangeAdResponseProgrammatic cannot find PMN adapter for " + pmnAd.pmnId)
            auctionResultFuture.setException(
                ProgrammaticAdapterNotFoundException(
                    pmnAd.pmnId
                )
            )
            return auctionResultFuture
        }
        var networkModel: NetworkModel? = null
        val pmnCanonicalName = adapter.getCanonicalName()
        // The first model whose name equals the adapter's canonical name is used and later
        // duplicates are ignored; an empty list falls through to the missing-network branch below.
        for (nm in auctionResponse.networkModels) {
            if (nm.getName() == pmnCanonicalName) {
                networkModel = nm
                break
            }
        }
        // A found adapter with no matching waterfall entry also ends without a fetch, this time
        // with WaterfallNetworkMissingException.
        if (networkModel == null) {
            analyticsReporter.reportProgrammaticError(
                placement,
                adUnit,
                mediationRequest,
                auctionData,
                "The waterfall doesn't contain this network as a programmatic one"
            )
            logger.log("There was an issue retrieving the proper network configuration from the waterfall")
            auctionResultFuture.setException(WaterfallNetworkMissingException())
            return auctionResultFuture
        }

        // The response is reported only after both lookups have succeeded, so error cases never
        // send a response report.
        analyticsReporter.reportProgrammaticResponse(
            networkModel,
            placement,
            adUnit,
            mediationRequest,
            auctionData
        )

        val fetchOptionsBuilder =
            FetchOptions.a(
                networkModel.getName(),
                placement.getAdType(),
                screenUtils
            )
        // All builder fields must be set before FetchOptions is constructed from the builder on
        // the next lines; pmnAd is placed here, where the exchange path places the bid info
        // instead.
        fetchOptionsBuilder.e = networkModel.getInstanceId()
        fetchOptionsBuilder.g = true
        fetchOptionsBuilder.f = pmnAd
        fetchOptionsBuilder.d = placement
        fetchOptionsBuilder.i = mediationRequest.getInternalBannerOptions()
        val fetchOptions = FetchOptions(fetchOptionsBuilder, null)
        logger.log("processExchangeAdResponseProgrammatic success for network: " + pmnAd.pmnId + " [" + placement.getAdType() + "]")
        // The demand source is the adapter's marketing name followed by " bidder", and
        // networkModel.a() is passed as the load timeout, which fetchWithTimeout uses in seconds.
        startNetworkRequest(
            adapter, networkModel, fetchOptions, auctionData,
            adapter.getMarketingName() + " bidder",
            networkModel.a()
        )
        return auctionResultFuture
    }

    /**
     * Hooks the adapter's fetch future into a fresh future, passes that future and loadTimeout to
     * the concurrency helper, and returns the helper's future, which is the one
     * startNetworkRequest listens to. If the returned future fails with an error that the helper
     * test accepts, a second listener goes on the adapter's own future so that its later outcome
     * is still reported through the Outcome analytics calls.
     */
    fun fetchWithTimeout(
        instanceFetch: InstanceFetch,
        loadTimeout: Int,
        isProgrammatic: Boolean,
        demandModel: NetworkModel,
        auctionData: AuctionData,
        startFetch: Long
    ): SettableFuture<FetchResult?> {
        val boundFuture = instanceFetch.future

        val timeoutFuture = SettableFuture.create<FetchResult?>()

        // The listener is built from both futures and runs on executorService when the adapter's
        // future completes.
        boundFuture.addListener(
            com.fyber.fairbid.common.concurrency.b(boundFuture, timeoutFuture),
            executorService
        )

        // Reports the late outcome of a fetch whose timeout already elapsed
        fun reportOutcome(result: FetchResult?, error: Throwable?) {
            // Canceled fetches are dropped with no report, the same rule FetchCompletionListener
            // applies.
            if (result?.fetchFailure?.errorType == RequestFailure.CANCELED) {
                return
            }

            // Milliseconds since startFetch; for example, a start at 1000 ms and a late result at
            // 3500 ms gives 2500 ms.
            val elapsedTime = System.currentTimeMillis() - startFetch
            // Programmatic fetches use the Pmn outcome reports, which also take demandModel, while
            // the others use the plain outcome reports; a null result together with a null error
            // reports nothing.
            if (isProgrammatic) {
                if (result != null) {
                    if (result.isSuccess()) {
                        analyticsReporter.reportPmnOutcomeSuccess(
                            demandModel,
                            placement,
                            adUnit,
                            mediationRequest,
                            auctionData,
                            elapsedTime
                        )
                    } else {
                        // A result that came back but is not a success is reported with a fixed
                        // message, while a thrown error carries its own message.
                        analyticsReporter.reportPmnOutcomeFailure(
                            demandModel,
                            placement,
                            adUnit,
                            mediationRequest,
                            auctionData,
                            "The fetch was unsuccessful",
                            elapsedTime
                        )
                    }
                } else if (error != null) {
                    analyticsReporter.reportPmnOutcomeFailure(
                        demandModel,
                        placement,
                        adUnit,
                        mediationRequest,
                        auctionData,
                        "The following error arose when fetching the network: " + error.message,
                        elapsedTime
                    )
                }
            } else {
                if (result != null) {
                    if (result.isSuccess()) {
                        analyticsReporter.reportOutcomeSuccess(
                            placement,
                            adUnit,
                            mediationRequest,
                            auctionData,
                            elapsedTime
                        )
                    } else {
                        analyticsReporter.reportOutcomeFailure(
                            placement,
                            adUnit,
                            mediationRequest,
                            auctionData,
                            "The fetch was unsuccessful",
                            elapsedTime
                        )
                    }
                } else if (error != null) {
                    analyticsReporter.reportOutcomeFailure(
                        placement,
                        adUnit,
                        mediationRequest,
                        auctionData,
                        "The following error arose when fetching the network: " + error.message,
                        elapsedTime
                    )
                }
            }
        }

        // Runs once the returned future completes, and does something only when that completion
        // was an error the helper test accepts; a success or any other failure adds no late
        // listener.
        fun reportLateOutcomeOnTimeout(
            throwable: Throwable?
        ) {
            if (com.fyber.fairbid.common.concurrency.a.a(throwable)) {
                boundFuture.addListener(
                    SettableFuture.Listener { result, error ->
                        reportOutcome(result, error)
                    },
                    executorService
                )
            }
        }

        // loadTimeout is read as seconds, so the exchange default of 10 gives 10 seconds.
        val resultFuture =
            com.fyber.fairbid.common.concurrency.a.a(timeoutFuture, executorService, loadTimeout, TimeUnit.SECONDS)
        // This listener ignores the result and looks only at the error, because it exists to
        // decide whether to watch for a late outcome.
        resultFuture
            .addListener(
                SettableFuture.Listener { _, error ->
                    reportLateOutcomeOnTimeout(error)
                },
                executorService
            )
        return resultFuture
    }

    /**
     * Handles an exchange win: it builds a NetworkModel for the marketplace network priced at the
     * bid's CPM, looks up its adapter, and starts a fetch that carries the bid info, with the load
     * timeout read from the ad unit's exchange_load_timeout setting (10 when it is absent). A
     * missing adapter sets MarketplaceAdapterNotFoundException instead; the future is returned at
     * once.
     */
    fun processExchangeResponse(auctionResponse: ExchangeAuctionResponse): SettableFuture<NetworkResult?> {
        val auctionData = auctionResponse.auctionData
        val exchangeAdBidInfo = auctionResponse.bidInfo
        val cpm = exchangeAdBidInfo.price

        val adType = placement.getAdType()
        // The model is built here rather than taken from the waterfall; the bid price goes in as
        // its cpm, and the other arguments are passed as they stand.
        val demandModel =
            NetworkModel(
                Network.FYBERMARKETPLACE.getCanonicalName(),
                -1,
                adType,
                3,
                adUnit.adUnitType,
                placement.getName(),
                pc.o.i(),
                pc.j0.h(),
                0.0,
                cpm,
                0.0,
                0.0,
                NetworkModelExtra.DEFAULT,
                0
            )

        val adapter =
            synchronized(adapterPool) {
                adapterPool
                    .a(
                        demandModel.getName(),
                        true
                    )
            }
        // Unlike the programmatic path, any non-null adapter is accepted here, with no type check.
        if (adapter != null) {
            analyticsReporter.reportExchangeResponse(
                placement,
                adUnit,
                mediationRequest,
                auctionData,
                analyticsEnabled
            )

            val fetchOptionsBuilder = FetchOptions.a(
                demandModel.getName(),
                placement.getAdType(),
                screenUtils
            )
            fetchOptionsBuilder.e = demandModel.getInstanceId()
            fetchOptionsBuilder.g = true
            // The bid info goes into the builder here, where the programmatic path places pmnAd.
            fetchOptionsBuilder.h = exchangeAdBidInfo
            fetchOptionsBuilder.d = placement
            fetchOptionsBuilder.i = mediationRequest.getInternalBannerOptions()
            val fetchOptions = FetchOptions(fetchOptionsBuilder, null)
            logger.log("processExchangeResponse [" + placement.getAdType() + "]")
            startNetworkRequest(
                adapter,
                demandModel,
                fetchOptions,
                auctionData,
                auctionData.getDemandSource(),
                adUnit.settings.get(
                    "exchange_load_timeout",
                    10
                ).toInt()
            )
        } else {
            // On this path the error report and the exception are the only output; no fetch or
            // load status event happens.
            analyticsReporter.reportExchangeError(
                placement,
                adUnit,
                mediationRequest,
                auctionData,
                "The Marketplace adapter could not be found",
                analyticsEnabled
            )
            auctionResultFuture.setException(MarketplaceAdapterNotFoundException())
        }

        return auctionResultFuture
    }

    /**
     * Posts a LOADING status, records the start time, calls adapter.fetch and passes its result
     * through fetchWithTimeout, sends the request report, then attaches FetchCompletionListener so
     * that the final result lands in auctionResultFuture.
     */
    fun startNetworkRequest(
        adapter: NetworkAdapter,
        demandModel: NetworkModel,
        fetchOpts: FetchOptions,
        auctionData: AuctionData,
        demandSource: String,
        loadTimeout: Int
    ) {
        logger.log("startNetworkRequest calling adapter start: " + adapter.getCanonicalName() + "[" + fetchOpts.getAdType() + "] fo = " + fetchOpts)
        postLoadStatus(
            LoadStatusEvent(
                LoadStatusEvent.Status.LOADING,
                demandModel.getName(),
                fetchOpts.getNetworkInstanceId()
            )
        )

        // Taken before adapter.fetch is called, so the elapsed times in both listeners include the
        // time that call takes.
        val startFetch = System.currentTimeMillis()
        // A non-null pmnAd marks the fetch as programmatic; this one flag chooses between the Pmn
        // and plain analytics calls in every later report for this fetch.
        val isProgrammatic = fetchOpts.getPmnAd() != null
        val instanceFetch: InstanceFetch =
            adapter.fetch(fetchOpts)

        val timeoutFuture = fetchWithTimeout(
            instanceFetch,
            loadTimeout,
            isProgrammatic,
            demandModel,
            auctionData,
            startFetch
        )

        // The request report goes out only after the adapter's fetch has been called and its
        // future wrapped.
        if (isProgrammatic) {
            analyticsReporter.reportPmnRequest(
                demandModel,
                placement,
                adUnit,
                mediationRequest,
                auctionData
            )
        } else {
            analyticsReporter.reportRequest(
                placement,
                adUnit,
                mediationRequest,
                auctionData,
                analyticsEnabled
            )
        }
        // The listener goes on the future returned by fetchWithTimeout, not on the adapter's own
        // future.
        timeoutFuture
            .addListener(
                FetchCompletionListener(
                    isProgrammatic,
                    loadTimeout,
                    this,
                    fetchOpts,
                    demandModel,
                    adapter,
                    auctionData,
                    demandSource,
                    startFetch
                ),
                executorService
            )
    }

    /**
     * Final step for one fetch: it reports success, failure or timeout analytics, posts a matching
     * load status, turns any error into a failed FetchResult, and sets a NetworkResult carrying
     * the auction metadata on the handler's auctionResultFuture.
     */
    class FetchCompletionListener(
        val isProgrammatic: Boolean,
        val loadTimeout: Int,
        val handler: AuctionRequestHandler,
        val fetchOpts: FetchOptions,
        val demandModel: NetworkModel,
        val adapter: NetworkAdapter,
        val auctionData: AuctionData,
        val demandSource: String,
        val startFetch: Long
    ) : SettableFuture.Listener<FetchResult?> {
        override fun onComplete(
            result: FetchResult?,
            error: Throwable?
        ) {
            // A CANCELED result returns before anything is reported, posted or set.
            if (result?.fetchFailure?.errorType == RequestFailure.CANCELED) {
                return
            }

            // Measured from the same startFetch as the late outcome reports, so the two kinds of
            // timing can be compared.
            val elapsedTime = System.currentTimeMillis() - startFetch
            if (isProgrammatic) {
                if (result != null) {
                    if (result.isSuccess()) {
                        handler.analyticsReporter.reportPmnSuccess(
                            demandModel,
                            handler.placement,
                            handler.adUnit,
                            handler.mediationRequest,
                            auctionData,
                            elapsedTime
                        )
                    } else {
                        handler.analyticsReporter.reportPmnFailure(
                            demandModel,
                            handler.placement,
                            handler.adUnit,
                            handler.mediationRequest,
                            auctionData,
                            "The fetch was unsuccessful",
                            elapsedTime
                        )
                    }
                } else if (error != null) {
                    // Errors that this helper test accepts are reported as timeouts along with the
                    // configured loadTimeout; any other error is reported as a failure carrying
                    // its message.
                    if (com.fyber.fairbid.common.concurrency.a.a(error)) {
                        handler.analyticsReporter.reportPmnTimeout(
                            demandModel,
                            handler.placement,
                            handler.adUnit,
                            handler.mediationRequest,
                            auctionData,
                            elapsedTime,
                            loadTimeout
                        )
                    } else {
                        handler.analyticsReporter.reportPmnFailure(
                            demandModel,
                            handler.placement,
                            handler.adUnit,
                            handler.mediationRequest,
                            auctionData,
                            "The following error arose when fetching the network: " + error.message,
                            elapsedTime
                        )
                    }
                }
            } else {
                // The non-programmatic reports also pass analyticsEnabled on every call.
                if (result != null) {
                    if (result.isSuccess()) {
                        handler.analyticsReporter.reportSuccess(
                            handler.placement,
                            handler.adUnit,
                            handler.mediationRequest,
                            auctionData,
                            elapsedTime,
                            handler.analyticsEnabled
                        )
                    } else {
                        handler.analyticsReporter.reportFailure(
                            handler.placement,
                            handler.adUnit,
                            handler.mediationRequest,
                            auctionData,
                            "The fetch was unsuccessful",
                            elapsedTime,
                            handler.analyticsEnabled
                        )
                    }
                } else if (error != null) {
                    if (com.fyber.fairbid.common.concurrency.a.a(error)) {
                        handler.analyticsReporter.reportTimeout(
                            handler.placement,
                            handler.adUnit,
                            handler.mediationRequest,
                            auctionData,
                            elapsedTime,
                            loadTimeout,
                            handler.analyticsEnabled
                        )
                    } else {
                        handler.analyticsReporter.reportFailure(
                            handler.placement,
                            handler.adUnit,
                            handler.mediationRequest,
                            auctionData,
                            "The following error arose when fetching the network: " + error.message,
                            elapsedTime,
                            handler.analyticsEnabled
                        )
                    }
                }
            }
            // Starts from the adapter's own result; an error further down replaces it with a
            // failure built by fetchResultFactory.
            var fetchResult: FetchResult? = result
            if (result != null) {
                if (result.isSuccess()) {
                    postLoadStatus(
                        LoadStatusEvent(
                            LoadStatusEvent.Status.LOAD_SUCCESS,
                            demandModel.getName(),
                            fetchOpts.getNetworkInstanceId()
                        )
                    )
                    handler.logger.log("Fetch succeeded for network: " + demandModel.getName())
                } else {
                    postLoadStatus(
                        LoadStatusEvent(
                            LoadStatusEvent.Status.LOAD_FAILURE,
                            demandModel.getName(),
                            fetchOpts.getNetworkInstanceId()
                        )
                    )
                    handler.logger.log("Fetch failed for network: " + demandModel.getName())
                }
            }

            // An error accepted by the helper test gives LOAD_TIMEOUT and a TIMEOUT failure; any
            // other error gives UNKNOWN_ERROR and a SKIPPED failure whose message is the cause's
            // message, which is null when the error has no cause.
            if (error != null) {
                handler.logger.logFormat(
                    "There was an error while fetching \"%s\" with fo=%s. Error - %s",
                    demandModel.getName(),
                    fetchOpts,
                    error.message
                )

                if (com.fyber.fairbid.common.concurrency.a.a(error)) {
                    postLoadStatus(
                        LoadStatusEvent(
                            LoadStatusEvent.Status.LOAD_TIMEOUT,
                            demandModel.getName(),
                            fetchOpts.getNetworkInstanceId()
                        )
                    )
                    val fetchFailure = FetchFailure(
                        RequestFailure.TIMEOUT,
                        "Request timed out"
                    )
                    fetchResult = handler.fetchResultFactory.a(fetchFailure)
                } else {
                    postLoadStatus(
                        LoadStatusEvent(
                            LoadStatusEvent.Status.UNKNOWN_ERROR,
                            demandModel.getName(),
                            fetchOpts.getNetworkInstanceId()
                        )
                    )
                    val fetchFailure = FetchFailure(
                        RequestFailure.SKIPPED,
                        error.cause?.message
                    )
                    fetchResult = handler.fetchResultFactory
                        .a(fetchFailure)
                }
            }

            // Reached only when both result and error were null; a FetchResult with
            // FetchFailure.UNKNOWN, stamped with the current time, means the NetworkResult is
            // never built from null.
            if (fetchResult == null) {
                fetchResult = FetchResult(System.currentTimeMillis(), FetchFailure.UNKNOWN)
            }

            // The pricing value, advertiser domain, creative id and campaign id come from
            // auctionData, and the request id comes from the handler's mediationRequest.
            val networkResult = NetworkResult.Builder(
                fetchResult,
                demandModel,
                adapter,
                handler.mediationRequest
                    .requestId
            )
                .setPricingValue(auctionData.getPricingValue())
                .setDemandSource(demandSource)
                .setAdvertiserDomain(auctionData.getAdvertiserDomain())
                .setCreativeId(auctionData.getCreativeId())
                .setCampaignId(auctionData.getCampaignId())
                .build()

            // Settles the future that the process methods already handed back to their callers.
            handler.auctionResultFuture.set(networkResult)

            // The summary line reads fetchResult after any replacement, so a timeout shows up here
            // as failed with "Request timed out".
            handler.logger.logFormat(
                "setAuctionResult finished: %s  - ct: [%s] %s",
                adapter.getCanonicalName(),
                fetchOpts.getAdType(),
                if (fetchResult.isSuccess()) "success" else "failed: " + fetchResult.fetchFailure?.message
            )
        }
    }

    companion object {
        @JvmStatic
        fun postLoadStatus(loadStatusEvent: LoadStatusEvent) {
            // The event is sent only when something is listening for code 19; obtainMessage uses
            // the same code, so the check and the message code must change together.
            if (EventBus.hasReceivers(19)) {
                val mainEventBusHandler =
                    EventBus.eventBusMainThread
                val message =
                    mainEventBusHandler.obtainMessage(19)
                // The event goes to the handler as the message's obj, and receivers run on
                // whatever thread EventBus.eventBusMainThread serves rather than on
                // executorService.
                message.obj = loadStatusEvent
                mainEventBusHandler.sendMessage(message)
            }
        }
    }
}
