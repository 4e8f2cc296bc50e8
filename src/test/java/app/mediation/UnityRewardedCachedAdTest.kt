/*
 * Checks that a rewarded Unity show settles the reward from the show outcome and always settles
 * close, using completion states preset on the UnityAds stub. Each show gets a fresh AdDisplay,
 * and both listeners are read right after show() returns.
 */
package app.mediation

import android.app.Activity
import com.fyber.fairbid.adtransparency.interceptors.unityads.UnityAdsInterceptor
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.internal.ActivityProvider
import com.unity3d.ads.UnityAds
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UnityRewardedCachedAdTest {
    @Test
    fun rewardFollowsTheShowOutcomeAndIsSettledOnClose() {
        val activityProvider = ActivityProvider(RuntimeEnvironment.getApplication())
        UnityAds.setCompletionState("completed", UnityAds.UnityAdsShowCompletionState.COMPLETED)
        UnityAds.setCompletionState("skipped", UnityAds.UnityAdsShowCompletionState.SKIPPED)
        // getNow(null) yields null for an unsettled future, so these assertions also require both
        // listeners to be settled synchronously inside show().
        fun show(placementId: String) = AdDisplay().also {
            UnityRewardedCachedAd(UnityAdsInterceptor(), it, activityProvider, placementId).show()
        }.let { listOf(it.rewardListener.getNow(null), it.closeListener.getNow(null)) }

        // No activity has been set up yet, so even a completed placement gives no reward, though
        // close is still true.
        assertEquals(listOf(false, true), show("completed"))
        Robolectric.buildActivity(Activity::class.java).setup()
        assertEquals(
            listOf(listOf(true, true), listOf(false, true), listOf(false, true)),
            listOf("completed", "skipped", "not-loaded").map { show(it) }
        )
    }
}
