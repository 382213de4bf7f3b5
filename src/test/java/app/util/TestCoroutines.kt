/*
 * Shared coroutine helpers for these tests. runInCoroutine runs a suspend block to completion on a
 * fresh job and either returns its value or rethrows its failure unchanged. Inline is a
 * continuation interceptor that never dispatches, so code resumes on whichever thread resumes it.
 */
package app.util

import coroutines.CompletedExceptionally
import coroutines.CoroutineScope
import coroutines.StandaloneCoroutine
import org.junit.Assert.assertTrue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/** Runs block in a coroutine started by launchInScope in a scope of [context], and waits for it. */
@Suppress("UNCHECKED_CAST")
fun <T> runInCoroutine(context: CoroutineContext = EmptyCoroutineContext, block: suspend CoroutineScope.() -> T): T {
    // The completion handler may run on another thread; this latch makes the caller wait for it.
    val done = CountDownLatch(1)
    var value: Any? = null
    // A new active StandaloneCoroutine carries the caller's context; the block's result is written
    // into value from inside the coroutine.
    val deferred = AppUtils.launchInScope(StandaloneCoroutine(context, active = true)) { value = block() }
    deferred.invokeOnCompletion { done.countDown() }
    assertTrue("the coroutine did not complete", done.await(5, TimeUnit.SECONDS))
    (deferred.state as? CompletedExceptionally)?.let { throw it.cause }
    // A failed coroutine's state is CompletedExceptionally, and its cause is rethrown unchanged on
    // the line above, so tests can assertSame the original exception; otherwise value holds the
    // block's result.
    return value as T
}

/** Runs continuations in place, on the thread that resumes them. */
object Inline : AbstractCoroutineContextElement(ContinuationInterceptor), ContinuationInterceptor {
    /**
     * Returning the same continuation means no dispatch, so a resume runs immediately on the
     * current thread.
     */
    override fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T> = continuation
}
