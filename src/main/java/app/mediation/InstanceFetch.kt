package app.mediation

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchResult

/** An adapter's running fetch; future ends with its FetchResult or its error. */
class InstanceFetch(val future: SettableFuture<FetchResult?>)
