/*
 * Starts a suspending block on its completion's dispatcher. When the completion's job is not
 * active, it fails the completion without running the block.
 */
package launching

import coroutines.JobKey
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.resume

object CancellableLauncher {
    /** Starts block on the completion's dispatcher, unless the completion's job is no longer active. */
    @JvmStatic
    fun <R, T> startCancellable(block: suspend R.() -> T, receiver: R, completion: Continuation<T>) {
        val job = completion.context[JobKey.INSTANCE]
        if (job != null && !job.isActive) {
            completion.resumeWith(Result.failure(job.getCancellationException()))
            return
        }
        // intercepted() lets the dispatcher wrap the coroutine, so resume(Unit) begins the body
        // wherever that dispatcher runs it.
        block.createCoroutineUnintercepted(receiver, completion).intercepted().resume(Unit)
    }
}
