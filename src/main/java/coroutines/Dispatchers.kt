/*
 * Each continuation the dispatcher intercepts is wrapped in a SuspendContinuation over one shared
 * fixed pool, so every resumption becomes a task on that pool.
 */
package coroutines

import coroutineinternals.SuspendContinuation
import coroutineinternals.SystemProps
import java.util.concurrent.Executors
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor

object Dispatchers {
    /** Runs continuations on a pool of daemon threads, one per processor. */
    @JvmField
    val Default: ContinuationInterceptor = object : AbstractCoroutineContextElement(ContinuationInterceptor), ContinuationInterceptor {
        // Daemon threads never keep the JVM running. Every worker gets the same name.
        private val executor = Executors.newFixedThreadPool(SystemProps.processorCount) { task ->
            Thread(task, "DefaultDispatcher-worker").apply { isDaemon = true }
        }

        @Suppress("UNCHECKED_CAST")
        override fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T> =
            SuspendContinuation(executor, continuation) as Continuation<T>

        override fun toString() = "Dispatchers.Default"
    }
}
