/*
 * Builds launched and deferred coroutines on JobSupport. The lazy variants are created inactive
 * and start their block from onStart, which JobSupport.start calls only once. DeferredCoroutine
 * parks await callers in a list guarded by the job's own monitor, and onCompleted resumes them
 * all.
 */
package coroutines

import launching.CancellableLauncher
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/** A launched coroutine: a failure other than cancellation goes to the thread's uncaught-exception handler. */
open class StandaloneCoroutine(parentContext: CoroutineContext, active: Boolean) : JobSupport(parentContext, active) {
    override fun onCompleted(state: Any?) {
        // Cancellation is an expected ending, so only other failures are reported. The report goes
        // to the thread that completes the job.
        if (state is CompletedExceptionally && state.cause !is CancellationException) {
            val thread = Thread.currentThread()
            thread.uncaughtExceptionHandler.uncaughtException(thread, state.cause)
        }
    }
}

class LazyStandaloneCoroutine(
    parentContext: CoroutineContext,
    private val block: suspend CoroutineScope.() -> Unit
) : StandaloneCoroutine(parentContext, active = false) {
    override fun onStart() = CancellableLauncher.startCancellable(block, this, this)
}

/** A coroutine whose result, or failure, is kept for [await]. */
open class DeferredCoroutine<T>(parentContext: CoroutineContext, active: Boolean) : JobSupport(parentContext, active) {
    private val awaiters = ArrayList<Continuation<Unit>>()

    override fun onCompleted(state: Any?) {
        // Drained under the same lock that await uses to check state. An awaiter therefore either
        // sees the completed state or sits in this list, never neither.
        val waiting = synchronized(this) { awaiters.toList().also { awaiters.clear() } }
        waiting.forEach { it.resume(Unit) }
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun await(): T {
        // Starts a lazy coroutine; on a job that has already started it does nothing.
        start()
        suspendCoroutine { cont ->
            val done = synchronized(this) {
                (state is CompletedState || state is CompletedExceptionally).also { if (!it) awaiters.add(cont) }
            }
            // Resuming inside the block lets suspendCoroutine return without suspending.
            if (done) cont.resume(Unit)
        }
        val completed = state
        if (completed is CompletedExceptionally) throw completed.cause
        return (completed as CompletedState).result as T
    }
}

class LazyDeferredCoroutine(
    parentContext: CoroutineContext,
    private val block: suspend CoroutineScope.() -> Unit
) : DeferredCoroutine<Any?>(parentContext, active = false) {
    override fun onStart() = CancellableLauncher.startCancellable(block, this, this)
}
