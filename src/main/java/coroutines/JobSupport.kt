/*
 * Moves a job through its states and runs its completion handlers, with every transition made
 * under the object's own monitor. Whichever of cancel or makeCompleted first leaves the null or
 * active state runs the handlers once, outside the lock. resumeWith is the body's completion path
 * and adds the onCompleted hook.
 */
package coroutines

import coroutineinternals.ContinuationImpl
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext

/**
 * A coroutine's job: it is the coroutine's completion, and it stands in its own context under
 * [JobKey]. Its state goes from null (not started) to [ActiveState], to [Finishing] while a
 * cancelled body still runs, and ends as [CompletedExceptionally] or [CompletedState].
 */
open class JobSupport(parentContext: CoroutineContext, active: Boolean) : ContinuationImpl(), CoroutineContext.Element {
    override val key: CoroutineContext.Key<*>
        get() = JobKey.INSTANCE

    /**
     * Adding this job under JobKey replaces any job the parent context carried, so
     * context[JobKey.INSTANCE] finds this one.
     */
    final override val context: CoroutineContext = parentContext + this

    @Volatile
    var state: Any? = if (active) ActiveState.INSTANCE else null
        private set

    private val handlers = ArrayList<(Throwable?) -> Unit>()

    val isActive: Boolean
        get() = state === ActiveState.INSTANCE

    private val cause: Throwable?
        get() = when (val current = state) {
            is Finishing -> current.rootCause
            is CompletedExceptionally -> current.cause
            else -> null
        }

    fun start(): Boolean {
        synchronized(this) {
            // Only a job that has not yet started can start. onStart runs after the lock is
            // released.
            if (state != null) return false
            state = ActiveState.INSTANCE
        }
        onStart()
        return true
    }

    protected open fun onStart() {}

    fun cancel(cause: CancellationException? = null) {
        val rootCause = cause ?: CancellationException("Job was cancelled")
        val wasRunning = synchronized(this) {
            val current = state
            // A job cancelled before it started completes at once, because no body will run to
            // finish it.
            if (current == null) state = CompletedExceptionally(rootCause)
            // The running body continues, and makeCompleted later turns Finishing into a failure
            // carrying this root cause.
            if (current === ActiveState.INSTANCE) state = Finishing(rootCause)
            current == null || current === ActiveState.INSTANCE
        }
        if (wasRunning) runHandlers()
    }

    /** Completes the job without the completion hook; a cancelled job completes with its root cause. */
    fun makeCompleted(result: Result<Any?>): Any? {
        val wasRunning = synchronized(this) {
            val current = state
            val rootCause = (current as? Finishing)?.rootCause
            // A cancelled job ignores the body's outcome: Finishing(c) followed by success(5) ends
            // as CompletedExceptionally(c).
            state = if (rootCause != null) CompletedExceptionally(rootCause)
            else result.fold({ CompletedState(it) }, { CompletedExceptionally(it) })
            // Leaving Finishing runs no handlers, because cancel already ran them.
            current == null || current === ActiveState.INSTANCE
        }
        if (wasRunning) runHandlers()
        return state
    }

    override fun resumeWith(result: Result<Any?>) {
        onCompleted(makeCompleted(result))
    }

    /** Called once the body has completed through [resumeWith]: subclasses resume their caller. */
    protected open fun onCompleted(state: Any?) {}

    /** Runs handler once, when the job stops being active; returns the handle for [removeHandler]. */
    fun invokeOnCompletion(handler: (Throwable?) -> Unit): Any {
        val runNow = synchronized(this) {
            val current = state
            val running = current == null || current === ActiveState.INSTANCE
            if (running) handlers.add(handler)
            !running
        }
        // A job that has stopped running calls the handler immediately with its cause and stores
        // nothing. The handler itself is the handle that removeHandler matches by equality.
        if (runNow) handler(cause)
        return handler
    }

    fun removeHandler(handle: Any) {
        synchronized(this) { handlers.remove(handle) }
    }

    private fun runHandlers() {
        // The list is copied and cleared under the lock, then run outside it, so each stored
        // handler runs once.
        val due = synchronized(this) { handlers.toList().also { handlers.clear() } }
        due.forEach { it(cause) }
    }

    fun getCancellationException(): CancellationException {
        val current = state
        // Fails with IllegalStateException while the state is null or ActiveState.
        check(current is Finishing || current is CompletedExceptionally || current is CompletedState) {
            "Job is still active: $this"
        }
        val cause = cause
        // A cause that is not a CancellationException is wrapped. A normal completion gets a fresh
        // exception with no cause.
        return cause as? CancellationException
            ?: CancellationException(if (cause == null) "Job has completed normally" else "Job has failed")
                .apply { initCause(cause) }
    }
}
