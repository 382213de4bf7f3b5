/*
 * Lets a continuation serve as its own scope, since coroutineContext returns the continuation's
 * context and the two always match.
 */
package coroutineinternals

import coroutines.CoroutineScope
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/** A continuation that is also the scope of the code it runs. */
abstract class ContinuationImpl : Continuation<Any?>, CoroutineScope {
    override val coroutineContext: CoroutineContext
        get() = context
}
