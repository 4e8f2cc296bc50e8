/*
 * Stand-in for the Unity Ads SDK, an ad service that is not served here. It plays no ad: show()
 * answers with the completion state its caller set for that placement beforehand, or with a show
 * failure when none was set.
 */
package com.unity3d.ads

import android.app.Activity
import java.util.concurrent.ConcurrentHashMap

object UnityAds {
    enum class UnityAdsShowCompletionState { SKIPPED, COMPLETED }

    interface ShowListener {
        fun onShowComplete(placementId: String, state: UnityAdsShowCompletionState)

        fun onShowFailure(placementId: String, message: String)
    }

    private val completionStates = ConcurrentHashMap<String, UnityAdsShowCompletionState>()

    /** Sets the completion state with which show() answers for placementId. */
    @JvmStatic
    fun setCompletionState(placementId: String, state: UnityAdsShowCompletionState) {
        completionStates[placementId] = state
    }

    @JvmStatic
    fun show(activity: Activity, placementId: String, listener: ShowListener) {
        val state = completionStates[placementId]
        if (state == null) {
            listener.onShowFailure(placementId, "No ad is ready for $placementId")
        } else {
            listener.onShowComplete(placementId, state)
        }
    }
}
