/*
 * Stand-in for an ad network's adapter: ad networks are not rebuilt here. It loads no ad: each
 * fetch is answered from another thread, after delayMillis, with the answer its creator chose.
 * As a ProgrammaticNetworkAdapter it serves as a programmatic adapter and as the marketplace one.
 */
package app.network

import app.mediation.InstanceFetch
import com.fyber.fairbid.ads.RequestFailure
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchFailure
import com.fyber.fairbid.common.lifecycle.FetchOptions
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

class StandInNetworkAdapter(
    private val canonicalName: String,
    private val marketingName: String,
    private val answer: Answer,
    private val delayMillis: Long = 0
) : ProgrammaticNetworkAdapter() {
    /** SUCCESS and FAILURE (no fill) and CANCELED set a FetchResult, ERROR an exception; NONE leaves the fetch open. */
    enum class Answer { SUCCESS, FAILURE, CANCELED, ERROR, NONE }

    val fetchCount = AtomicInteger()

    override fun getCanonicalName() = canonicalName

    override fun getMarketingName() = marketingName

    override fun fetch(fetchOptions: FetchOptions): InstanceFetch {
        fetchCount.incrementAndGet()
        val future = SettableFuture.create<FetchResult?>()
        thread {
            Thread.sleep(delayMillis)
            when (answer) {
                Answer.SUCCESS -> future.set(FetchResult(System.currentTimeMillis(), null))
                Answer.FAILURE -> future.set(FetchResult(System.currentTimeMillis(), FetchFailure(RequestFailure.UNKNOWN, "No fill")))
                Answer.CANCELED -> future.set(FetchResult(System.currentTimeMillis(), FetchFailure(RequestFailure.CANCELED, "Canceled")))
                Answer.ERROR -> future.setException(RuntimeException("Fetch failed", IllegalStateException("Connection refused")))
                Answer.NONE -> {}
            }
        }
        return InstanceFetch(future)
    }
}
