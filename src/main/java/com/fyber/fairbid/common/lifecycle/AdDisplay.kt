package com.fyber.fairbid.common.lifecycle

import com.fyber.fairbid.common.concurrency.SettableFuture

/** The outcome of showing an ad: whether it rewarded the user, and its close. */
class AdDisplay {
    val rewardListener: SettableFuture<Boolean> = SettableFuture.create()
    val closeListener: SettableFuture<Boolean> = SettableFuture.create()
}
