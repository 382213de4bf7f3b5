/*
 * Runs a scope coroutine's block synchronously and maps its outcome onto the caller's return
 * value, with unwrapState stripping the CompletedState wrapper.
 */
package coroutines

import coroutineinternals.ScopeCoroutine
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn

object CoroutineHelpers {
    /**
     * Runs block in the caller's frame. A value or a throw completes the coroutine and is returned
     * or rethrown; a suspension returns COROUTINE_SUSPENDED and the coroutine resumes the caller.
     */
    @JvmStatic
    fun startDirect(coroutine: ScopeCoroutine, receiver: CoroutineScope, block: suspend CoroutineScope.() -> Any?): Any? {
        val value = try {
            block.startCoroutineUninterceptedOrReturn(receiver, coroutine)
        } catch (e: Throwable) {
            // Completes the job first, so its handlers still run before the throw reaches the
            // caller.
            coroutine.makeCompleted(Result.failure(e))
            throw e
        }
        if (value === COROUTINE_SUSPENDED) return value
        // Uses makeCompleted rather than resumeWith, so onCompleted does not also resume the
        // caller. If the job was cancelled meanwhile, a returned 5 still ends as the root cause
        // thrown below.
        val state = unwrapState(coroutine.makeCompleted(Result.success(value)))
        if (state is CompletedExceptionally) throw state.cause
        return state
    }

    @JvmStatic
    fun unwrapState(state: Any?): Any? = if (state is CompletedState) state.result else state
}
