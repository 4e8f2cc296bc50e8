package com.fyber.fairbid.mediation.request

class MediationRequest(val requestId: Int, private val internalBannerOptions: InternalBannerOptions? = null) {
    /** A banner request's options, handed on to the fetch. */
    class InternalBannerOptions

    fun getInternalBannerOptions() = internalBannerOptions
}
