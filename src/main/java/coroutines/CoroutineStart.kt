/*
 * Chooses whether a new coroutine's block starts at creation. invoke starts DEFAULT at once and
 * does nothing for LAZY, whose coroutines run the block later from onStart.
 */
package coroutines

import launching.CancellableLauncher
import kotlin.coroutines.Continuation

enum class CoroutineStart {
    DEFAULT, LAZY;

    val isLazy: Boolean
        get() = this === LAZY

    /** DEFAULT starts block now; LAZY leaves it to the coroutine's start(). */
    operator fun <R, T> invoke(block: suspend R.() -> T, receiver: R, completion: Continuation<T>) {
        if (this == DEFAULT) CancellableLauncher.startCancellable(block, receiver, completion)
    }
}
