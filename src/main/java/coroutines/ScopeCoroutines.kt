/*
 * Holds the two scope coroutines. The undispatched one resumes its caller in place, while the
 * dispatched one races its completion against the caller's suspension through decision.
 */
package coroutines

import coroutineinternals.ScopeCoroutine
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.intercepted

/** Runs a block in the caller's dispatcher, in place. */
class UndispatchedCoroutine(uCont: Continuation<Any?>, context: CoroutineContext) : ScopeCoroutine(uCont, context)

/**
 * Runs a block on another dispatcher. [decision] is 0 while undecided, 1 once the caller has
 * suspended, and 2 when the block completed before the caller suspended.
 */
class DispatchedCoroutine(uCont: Continuation<Any?>, context: CoroutineContext) : ScopeCoroutine(uCont, context) {
    @Volatile
    @JvmField
    var decision = 0

    override fun onCompleted(state: Any?) {
        // The caller has not suspended yet: it takes the result itself.
        if (decisionUpdater.compareAndSet(this, 0, 2)) return
        // The caller has already suspended, so it is resumed through its own interceptor rather
        // than on the completing thread.
        uCont.intercepted().resumeWith(resultOf(state))
    }

    companion object {
        @JvmField
        val decisionUpdater: AtomicIntegerFieldUpdater<DispatchedCoroutine> =
            AtomicIntegerFieldUpdater.newUpdater(DispatchedCoroutine::class.java, "decision")
    }
}
