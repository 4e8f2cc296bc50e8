package com.fyber.fairbid.mediation.abstr

import app.mediation.InstanceFetch
import com.fyber.fairbid.common.lifecycle.FetchOptions

/** An ad network's adapter, held by the AdapterPool under its canonical name. */
abstract class NetworkAdapter {
    abstract fun getCanonicalName(): String

    abstract fun getMarketingName(): String

    abstract fun fetch(fetchOptions: FetchOptions): InstanceFetch
}
