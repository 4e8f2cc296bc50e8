/*
 * Rewarded form of BaseCachedAd: it reports REWARDED as its ad type and sets the reward listener
 * from how the show ended, true for COMPLETED and false for SKIPPED.
 */
package app.mediation

import com.fyber.fairbid.adtransparency.interceptors.unityads.UnityAdsInterceptor
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.Logger
import com.unity3d.ads.UnityAds

class UnityRewardedCachedAd(
    metadataProvider: UnityAdsInterceptor,
    adDisplay: AdDisplay,
    activityProvider: ActivityProvider,
    placementId: String
) : BaseCachedAd(metadataProvider, adDisplay, activityProvider, placementId) {

    override fun onClose() {
        // Closing before any show outcome settles the reward as false; the isDone check keeps an
        // earlier outcome from being overwritten.
        if (!adDisplay.rewardListener.isDone) {
            adDisplay.rewardListener.set(false)
        }
        super.onClose()
    }

    override fun getAdType(): Constants.AdType {
        return Constants.AdType.REWARDED
    }

    override val cachedAdName: String = "UnityAdsRewardedCachedAd"

    /**
     * The when expression lists both completion states with no else, so a new state in that enum
     * would need a branch here.
     */
    override fun createShowCallback(): (UnityAds.UnityAdsShowCompletionState) -> Unit = { completionState ->
        val isRewarded = when (completionState) {
            UnityAds.UnityAdsShowCompletionState.SKIPPED -> false
            UnityAds.UnityAdsShowCompletionState.COMPLETED -> true
        }
        Logger.debug("UnityAdsRewardedCachedAd - onUserRewarded($isRewarded) called")
        adDisplay.rewardListener.set(isRewarded)
    }
}
