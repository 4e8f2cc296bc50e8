package app.mediation

import com.fyber.fairbid.adtransparency.interceptors.unityads.UnityAdsInterceptor
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.internal.ActivityProvider
import com.fyber.fairbid.internal.Constants
import com.unity3d.ads.UnityAds

/**
 * A Unity Ads placement ready to show. show() passes the completion state to the subclass's show
 * callback and then closes; a failed show, or no foreground activity, only closes.
 */
abstract class BaseCachedAd(
    metadataProvider: UnityAdsInterceptor,
    protected val adDisplay: AdDisplay,
    private val activityProvider: ActivityProvider,
    private val placementId: String
) {
    abstract fun getAdType(): Constants.AdType

    abstract val cachedAdName: String

    abstract fun createShowCallback(): (UnityAds.UnityAdsShowCompletionState) -> Unit

    open fun onClose() {
        adDisplay.closeListener.set(true)
    }

    fun show() {
        val activity = activityProvider.foregroundActivity
        if (activity == null) {
            onClose()
            return
        }
        val showCallback = createShowCallback()
        UnityAds.show(activity, placementId, object : UnityAds.ShowListener {
            override fun onShowComplete(placementId: String, state: UnityAds.UnityAdsShowCompletionState) {
                showCallback(state)
                onClose()
            }

            override fun onShowFailure(placementId: String, message: String) {
                onClose()
            }
        })
    }
}
