/*
 * Exercises AuctionRequestHandler's programmatic and exchange paths with StandInNetworkAdapter
 * instances set to SUCCESS, FAILURE, ERROR or CANCELED, some answering late. It asserts the
 * NetworkResult or error each future ends with, the analytics event names in order, and the load
 * statuses posted as event 19. JUnit makes a new instance per test, so each test has its own
 * scheduler, which tearDown stops along with the receiver. events may grow on executor threads
 * after a result returns, hence the copy-on-write list; statuses grows only while a test idles the
 * main looper.
 */
package app.mediation

import android.os.Looper
import app.errors.MarketplaceAdapterNotFoundException
import app.errors.ProgrammaticAdapterNotFoundException
import app.errors.WaterfallNetworkMissingException
import app.mediation.LoadStatusEvent.Status.LOADING
import app.mediation.LoadStatusEvent.Status.LOAD_FAILURE
import app.mediation.LoadStatusEvent.Status.LOAD_SUCCESS
import app.mediation.LoadStatusEvent.Status.LOAD_TIMEOUT
import app.mediation.LoadStatusEvent.Status.UNKNOWN_ERROR
import app.network.StandInNetworkAdapter
import app.network.StandInNetworkAdapter.Answer
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.fairbid.sdk.testsuite.bus.EventBus
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuctionRequestHandlerTest {
    private val executor = Executors.newScheduledThreadPool(2)
    private val events = CopyOnWriteArrayList<AnalyticsReporter.Event>()
    private val statuses = mutableListOf<LoadStatusEvent.Status>()
    /**
     * Held as one lambda instance so tearDown can unregister it; EventBus is a global object, and
     * a receiver left behind would keep collecting later tests' statuses.
     */
    private val receiver: (Any?) -> Unit = { statuses += (it as LoadStatusEvent).status }
    private val auctionData = AuctionData(1.5, "Exchange", "advertiser.test", "creative-1", "campaign-1")
    private val exchangeResponse = ExchangeAuctionResponse(auctionData, ExchangeAuctionResponse.BidInfo(2.0))

    @After
    fun tearDown() {
        EventBus.unregisterReceiver(19, receiver)
        executor.shutdownNow()
    }

    /**
     * Events go to events; the ad unit carries the exchange load timeout, which is 5 unless a test
     * shortens it.
     */
    private fun handler(adapter: NetworkAdapter, exchangeLoadTimeout: Int = 5, analyticsEnabled: Boolean = true) =
        AuctionRequestHandler(
            Placement("placement", Constants.AdType.REWARDED), AdUnit(2, AdUnit.Settings(mapOf("exchange_load_timeout" to exchangeLoadTimeout))),
            MediationRequest(7), AdapterPool(adapter), ScreenUtils(), FetchResult.a(Utils.a()),
            AnalyticsReporter { events += it }, Utils.a(), executor, analyticsEnabled, Logger()
        )

    /**
     * The defaults line up: pmnId, the single model's name and standIn's canonical name are all
     * "net", so only an overridden argument breaks the match.
     */
    private fun programmatic(adapter: NetworkAdapter, pmnId: String = "net", modelNames: List<String> = listOf("net")) =
        handler(adapter).processProgrammaticResponse(AuctionResponse(AuctionResponse.PmnAd(pmnId), auctionData, modelNames.map {
            NetworkModel(it, 1, Constants.AdType.REWARDED, 0, 2, "$it-1", pc.o.i(), pc.j0.h(), 0.0, 1.5, 0.0, 0.0, NetworkModelExtra.DEFAULT, 5)
        }))

    private fun standIn(answer: Answer) = StandInNetworkAdapter("net", "Net", answer)

    /**
     * delayMillis delays the adapter's answer; the timeout test sets it past the load timeout.
     */
    private fun marketplace(answer: Answer, delayMillis: Long = 0) =
        StandInNetworkAdapter(Network.FYBERMARKETPLACE.getCanonicalName(), "Marketplace", answer, delayMillis)

    /**
     * Waits at most 5 seconds; a missing result fails the test with a TimeoutException.
     */
    private fun SettableFuture<NetworkResult?>.result() = get(5, TimeUnit.SECONDS)!!

    /**
     * Only an ExecutionException passes assertThrows; its cause is the error the future failed
     * with.
     */
    private fun SettableFuture<NetworkResult?>.error() = assertThrows(ExecutionException::class.java) { get(5, TimeUnit.SECONDS) }.cause

    private fun names() = events.map { it.name }

    @Test
    fun programmaticResponseCarriesTheFetchAndTheAuctionData() {
        val result = programmatic(standIn(Answer.SUCCESS)).result()
        assertTrue(result.fetchResult.isSuccess())
        // The pricing value and ids come from the auction data, while the expected demand source
        // "Net bidder" differs from the auction data's "Exchange".
        assertEquals(
            listOf(1.5, "Net bidder", "advertiser.test", "creative-1", "campaign-1"),
            listOf(result.pricingValue, result.demandSource, result.advertiserDomain, result.creativeId, result.campaignId)
        )
        assertEquals(listOf("programmatic_response", "pmn_request", "pmn_success"), names())
    }

    @Test
    fun exchangeResponseFetchesFromTheMarketplaceAdapter() {
        val adapter = marketplace(Answer.SUCCESS)
        val result = handler(adapter).processExchangeResponse(exchangeResponse).result()
        // The exchange result must name the pool's marketplace adapter itself.
        assertSame(adapter, result.adapter)
        assertEquals("Exchange", result.demandSource)
        assertEquals(listOf("exchange_response", "request", "success"), names())
    }

    @Test
    fun fetchOverTheLoadTimeoutTimesOutAndReportsItsLateOutcome() {
        EventBus.registerReceiver(19, receiver)
        // A 1500 ms answer against a timeout of 1 lets the timeout fire first.
        val result = handler(marketplace(Answer.SUCCESS, 1500), exchangeLoadTimeout = 1).processExchangeResponse(exchangeResponse).result()
        assertEquals(RequestFailure.TIMEOUT, result.fetchResult.fetchFailure?.errorType)
        // single also checks that exactly one timeout event was sent; load_timeout is the ad
        // unit's 1.
        assertEquals(1, events.single { it.name == "timeout" }.values["load_timeout"])
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(LOADING, LOAD_TIMEOUT), statuses)
        val deadline = System.currentTimeMillis() + 3000
        // The late answer arrives after the result, so the test polls for outcome_success for up
        // to 3 seconds instead of sleeping a fixed time.
        while ("outcome_success" !in names() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(listOf("exchange_response", "request", "timeout", "outcome_success"), names())
    }

    @Test
    fun loadStatusEventsReachRegisteredReceiversOnTheMainLooper() {
        programmatic(standIn(Answer.SUCCESS)).result()
        // With no receiver for 19, the first call must queue nothing on the main looper.
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle)
        EventBus.registerReceiver(19, receiver)
        programmatic(standIn(Answer.SUCCESS)).result()
        // statuses stays empty until the looper idles, since delivery happens only on the main
        // looper.
        assertEquals(emptyList<LoadStatusEvent.Status>(), statuses)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(LOADING, LOAD_SUCCESS), statuses)
    }

    @Test
    fun missingAdaptersAndNetworksFailWithoutFetching() {
        val adapter = standIn(Answer.SUCCESS)
        val plain = object : NetworkAdapter() {
            override fun getCanonicalName() = "plain"
            override fun getMarketingName() = "Plain"
            override fun fetch(fetchOptions: FetchOptions) = throw AssertionError("fetched")
        }
        assertTrue(programmatic(adapter, pmnId = "other").error() is ProgrammaticAdapterNotFoundException)
        // plain is found by name but is a bare NetworkAdapter, and the test still expects
        // ProgrammaticAdapterNotFoundException; its fetch throws, so any fetch attempt fails the
        // test.
        assertTrue(programmatic(plain, pmnId = "plain", modelNames = listOf("plain")).error() is ProgrammaticAdapterNotFoundException)
        // The adapter matches, but no waterfall model is named "net".
        assertTrue(programmatic(adapter, modelNames = listOf("other")).error() is WaterfallNetworkMissingException)
        // The pool holds only "net", so there is no marketplace adapter.
        assertTrue(handler(adapter).processExchangeResponse(exchangeResponse).error() is MarketplaceAdapterNotFoundException)
        assertEquals(listOf("programmatic_error", "programmatic_error", "programmatic_error", "exchange_error"), names())
        // A fetchCount of 0 shows that none of the lookups reached the adapter's fetch.
        assertEquals(0, adapter.fetchCount.get())
    }

    @Test
    fun failedAndErrorFetchesEndInFailures() {
        EventBus.registerReceiver(19, receiver)
        val failed = programmatic(standIn(Answer.FAILURE)).result()
        // Each result is awaited before the next call, which keeps the two LOADING pairs in order.
        val errored = programmatic(standIn(Answer.ERROR)).result()
        // FAILURE and ERROR end in different categories and messages: UNKNOWN with "No fill", and
        // SKIPPED with "Connection refused".
        assertEquals(FetchFailure(RequestFailure.UNKNOWN, "No fill"), failed.fetchResult.fetchFailure)
        assertEquals(FetchFailure(RequestFailure.SKIPPED, "Connection refused"), errored.fetchResult.fetchFailure)
        assertEquals(
            listOf("The fetch was unsuccessful", "The following error arose when fetching the network: Fetch failed"),
            events.filter { it.name == "pmn_failure" }.map { it.values["error_message"] }
        )
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(LOADING, LOAD_FAILURE, LOADING, UNKNOWN_ERROR), statuses)
    }

    @Test
    fun canceledFetchReportsNothingAndLeavesTheResultOpen() {
        val future = programmatic(standIn(Answer.CANCELED))
        // Half a second gives any completion time to happen; the future must still be open and
        // only the first two events sent.
        Thread.sleep(500)
        assertFalse(future.isDone)
        assertEquals(listOf("programmatic_response", "pmn_request"), names())
    }

    @Test
    fun disabledAnalyticsSendsNoneOfTheEventsThatTakeIt() {
        handler(marketplace(Answer.SUCCESS), analyticsEnabled = false).processExchangeResponse(exchangeResponse).result()
        // This pool has no marketplace adapter, so the exchange fails, and the disabled flag holds
        // back even exchange_error.
        handler(standIn(Answer.SUCCESS), analyticsEnabled = false).processExchangeResponse(exchangeResponse).error()
        assertEquals(emptyList<String>(), names())
    }
}
