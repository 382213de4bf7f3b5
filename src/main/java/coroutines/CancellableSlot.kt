/*
 * Resumes its delegate at most once, because resumeWith and the job's completion handler both
 * compare-and-set state away from ActiveState and only the winner resumes. The handler is
 * registered during construction. The winner then either removes the handler or, in the reusable
 * case, hands the slot back through the delegate's reusableState.
 */
package coroutines

import coroutineinternals.Markers
import coroutineinternals.SuspendContinuation
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/**
 * The continuation that a suspended caller waits on. Resuming it resumes [delegate]; the job in
 * the delegate's context cancels it while it waits. In mode 2 a slot whose delegate is a
 * [SuspendContinuation] parks itself back there once resumed, so that the next claim reuses it.
 */
class CancellableSlot(@JvmField val resumeMode: Int, @JvmField val delegate: Continuation<*>) : Continuation<Any?> {
    @Volatile
    @JvmField
    var state: Any? = ActiveState.INSTANCE

    @Volatile
    @JvmField
    var decision = 536870911

    override val context: CoroutineContext
        get() = delegate.context

    private val job = delegate.context[JobKey.INSTANCE]
    /**
     * Declared after state and job. If the job is already inactive, invokeOnCompletion runs the
     * handler at once, and it finds the slot active and cancels it. handle is still null at that
     * moment, so the detach that follows does nothing.
     */
    private val handle = job?.invokeOnCompletion { cancel(it) }

    override fun resumeWith(result: Result<Any?>) {
        val completed = result.fold({ CompletedState(it) }, { CompletedExceptionally(it) })
        // A completion that arrives after cancellation loses the compare-and-set and is dropped.
        if (stateUpdater.compareAndSet(this, ActiveState.INSTANCE, completed)) resumeDelegate(result)
    }

    private fun cancel(cause: Throwable?) {
        // A job that ended normally passes a null cause, which becomes a plain
        // CancellationException. Any other cause is kept as the new exception's cause.
        val exception = cause as? CancellationException ?: CancellationException("Job was cancelled").apply { initCause(cause) }
        if (stateUpdater.compareAndSet(this, ActiveState.INSTANCE, CompletedExceptionally(exception))) {
            resumeDelegate(Result.failure(exception))
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun resumeDelegate(result: Result<Any?>) {
        if (resumeMode == 2 && delegate is SuspendContinuation) {
            // Only replaces CLAIMED; any other reusableState value is left alone. On this path the
            // job handler is not removed.
            SuspendContinuation.reusableStateUpdater.compareAndSet(delegate, Markers.CLAIMED, this)
        } else {
            detachChild()
        }
        (delegate as Continuation<Any?>).resumeWith(result)
    }

    /** Stops the job from cancelling this slot. */
    fun detachChild() {
        if (handle != null) job?.removeHandler(handle)
    }

    companion object {
        @JvmField
        val stateUpdater: AtomicReferenceFieldUpdater<CancellableSlot, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(CancellableSlot::class.java, Any::class.java, "state")

        @JvmField
        val decisionUpdater: AtomicIntegerFieldUpdater<CancellableSlot> =
            AtomicIntegerFieldUpdater.newUpdater(CancellableSlot::class.java, "decision")
    }
}
