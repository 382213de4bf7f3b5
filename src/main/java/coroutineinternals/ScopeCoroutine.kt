/*
 * Turns a finished job into the suspended caller's resumption by converting the final state into a
 * Result. CompletedState(5) resumes uCont with 5, and CompletedExceptionally(e) resumes it with a
 * failure of e.
 */
package coroutineinternals

import coroutines.CompletedExceptionally
import coroutines.CoroutineHelpers
import coroutines.JobSupport
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/** Runs a block for a suspended caller, and resumes the caller with its result or failure. */
open class ScopeCoroutine(
    @JvmField protected val uCont: Continuation<Any?>,
    context: CoroutineContext
) : JobSupport(context, active = true) {
    override fun onCompleted(state: Any?) {
        // The caller resumes on the thread that completed the body, without going through any
        // dispatcher.
        uCont.resumeWith(resultOf(state))
    }

    protected fun resultOf(state: Any?): Result<Any?> =
        if (state is CompletedExceptionally) Result.failure(state.cause) else Result.success(CoroutineHelpers.unwrapState(state))
}
