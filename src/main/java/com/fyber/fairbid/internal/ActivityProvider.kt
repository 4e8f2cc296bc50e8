/*
 * Tracks the resumed activity through lifecycle callbacks it registers on construction, so it
 * never sees an activity resumed before it exists.
 */
package com.fyber.fairbid.internal

import android.app.Activity
import android.app.Application
import android.os.Bundle

/** Follows the application's foreground activity through its activity lifecycle callbacks. */
class ActivityProvider(application: Application) : Application.ActivityLifecycleCallbacks {
    var foregroundActivity: Activity? = null
        private set

    init {
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityResumed(activity: Activity) {
        foregroundActivity = activity
    }

    /**
     * Clears only for the recorded activity, so a late pause of an older activity after a newer
     * one resumed keeps the newer one.
     */
    override fun onActivityPaused(activity: Activity) {
        if (foregroundActivity === activity) foregroundActivity = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
