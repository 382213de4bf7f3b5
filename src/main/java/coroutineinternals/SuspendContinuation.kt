/*
 * Hands every resumption of the wrapped continuation to an executor, and installs the context's
 * thread-context elements around the call. The dispatcher wraps continuations in this class.
 * CancellableSlot writes reusableState through reusableStateUpdater to park itself here for reuse.
 */
package coroutineinternals

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/**
 * A continuation resumed on [executor]. [reusableState] holds the cancellable slot parked on it,
 * or [Markers.CLAIMED] while one is claimed.
 */
class SuspendContinuation(private val executor: Executor, @JvmField val continuation: Continuation<*>) : Continuation<Any?> {
    @Volatile
    @JvmField
    var reusableState: Any? = null

    override val context: CoroutineContext
        get() = continuation.context

    @Suppress("UNCHECKED_CAST")
    override fun resumeWith(result: Result<Any?>) {
        // Resumption is always handed to the executor rather than run inline inside this call.
        executor.execute {
            val oldState = ThreadContextUtils.update(context, null)
            try {
                (continuation as Continuation<Any?>).resumeWith(result)
            } finally {
                // Runs in finally, so the thread's previous state comes back even when the
                // continuation throws.
                ThreadContextUtils.restore(context, oldState)
            }
        }
    }

    companion object {
        @JvmField
        val reusableStateUpdater: AtomicReferenceFieldUpdater<SuspendContinuation, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(SuspendContinuation::class.java, Any::class.java, "reusableState")
    }
}
