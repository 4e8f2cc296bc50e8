/*
 * Runs an AuctionRequestHandler through three responses: a programmatic response, a programmatic
 * response naming a network the pool lacks, and an exchange response. It then shows a rewarded
 * Unity ad and prints every outcome. Each handler() call builds a fresh handler over the same
 * adapter pool, placement, ad unit, analytics printer and scheduled executor. Every response
 * future is awaited before printResult idles the main looper, so the load statuses that the
 * EventBus queued for id 19 print ahead of the result line.
 */
import android.app.Activity
import android.os.Looper
import app.mediation.AdUnit
import app.mediation.AnalyticsReporter
import app.mediation.AuctionData
import app.mediation.AuctionRequestHandler
import app.mediation.AuctionResponse
import app.mediation.ExchangeAuctionResponse
import app.mediation.Logger
import app.mediation.NetworkModelExtra
import app.mediation.ScreenUtils
import app.mediation.UnityRewardedCachedAd
import app.network.StandInNetworkAdapter
import com.fyber.fairbid.adtransparency.interceptors.unityads.UnityAdsInterceptor
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.fairbid.sdk.testsuite.bus.EventBus
import com.unity3d.ads.UnityAds
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Does the caller's part, as the rest of an app's ad SDK would, and runs every job once. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        // The handler gets this scheduler; shutdownNow at the end cancels whatever it still has
        // queued.
        val executor = Executors.newScheduledThreadPool(2)
        // The pool keys adapters by canonical name: "standin" serves the programmatic steps, and
        // the marketplace name serves the exchange step.
        val adapterPool = AdapterPool(
            StandInNetworkAdapter("standin", "StandIn", StandInNetworkAdapter.Answer.SUCCESS),
            StandInNetworkAdapter(Network.FYBERMARKETPLACE.getCanonicalName(), "Marketplace", StandInNetworkAdapter.Answer.SUCCESS)
        )
        val analyticsReporter = AnalyticsReporter { println("  analytics: $it") }
        EventBus.registerReceiver(19) { println("  load status: $it") }
        val placement = Placement("rewarded_home", Constants.AdType.REWARDED)
        val auctionData = AuctionData(2.5, "Exchange", "advertiser.example", "creative-7", "campaign-3")
        // Settings.get yields 3 for "exchange_load_timeout"; any key left out falls back to the
        // caller's default.
        val adUnit = AdUnit(1, AdUnit.Settings(mapOf("exchange_load_timeout" to 3)))
        // The argument true turns on the analytics reports that take analyticsEnabled.
        fun handler() = AuctionRequestHandler(
            placement, adUnit, MediationRequest(1), adapterPool, ScreenUtils(), FetchResult.a(Utils.a()),
            analyticsReporter, Utils.a(), executor, true, Logger()
        )
        fun printResult(result: NetworkResult) {
            shadowOf(Looper.getMainLooper()).idle()
            println("  result: ${result.fetchResult}, pricing ${result.pricingValue}, demand source ${result.demandSource}, " +
                "advertiser ${result.advertiserDomain}, creative ${result.creativeId}, campaign ${result.campaignId}")
        }
        // The one waterfall model is named "standin" like the winning pmnId, which lets step 1
        // find its network; its last argument is a load timeout of 5.
        val models = listOf(
            NetworkModel("standin", 1, Constants.AdType.REWARDED, 0, 1, "standin-1", pc.o.i(), pc.j0.h(),
                0.0, 2.5, 0.0, 0.0, NetworkModelExtra.DEFAULT, 5)
        )

        println("1. Programmatic auction response")
        // get is bounded at 10 seconds; the future's value type is nullable, hence !!.
        printResult(handler().processProgrammaticResponse(AuctionResponse(AuctionResponse.PmnAd("standin"), auctionData, models))
            .get(10, TimeUnit.SECONDS)!!)

        println("2. Programmatic auction response for a network with no adapter")
        try {
            // No adapter is registered as "nowhere", so the future fails and get throws an
            // ExecutionException whose cause is that error.
            handler().processProgrammaticResponse(AuctionResponse(AuctionResponse.PmnAd("nowhere"), auctionData, models)).get()
        } catch (e: ExecutionException) {
            println("  error: ${e.cause}")
        }

        println("3. Exchange auction response")
        printResult(handler().processExchangeResponse(ExchangeAuctionResponse(auctionData, ExchangeAuctionResponse.BidInfo(3.1)))
            .get(10, TimeUnit.SECONDS)!!)

        println("4. Rewarded Unity ad")
        val activityProvider = ActivityProvider(RuntimeEnvironment.getApplication())
        // setup drives the activity to resumed, which ActivityProvider, registered just above,
        // records as the foreground activity; without it show() would only close.
        Robolectric.buildActivity(Activity::class.java).setup()
        // Sets COMPLETED as the completion state for "rewardedVideo", the placement the ad below
        // shows; BaseCachedAd.show passes that state to the show callback before closing.
        UnityAds.setCompletionState("rewardedVideo", UnityAds.UnityAdsShowCompletionState.COMPLETED)
        val adDisplay = AdDisplay()
        UnityRewardedCachedAd(UnityAdsInterceptor(), adDisplay, activityProvider, "rewardedVideo").show()
        // BaseCachedAd's onClose sets closeListener to true; each get waits until its future is
        // complete.
        println("  rewarded: ${adDisplay.rewardListener.get()}, closed: ${adDisplay.closeListener.get()}")
        executor.shutdownNow()
    }
}
