/*
 * Holds two collectors. One tags failures thrown downstream before passing them on, and the other
 * captures a single value and stops the flow by throwing.
 */
package flows

import flowinternals.AbortFlowException
import kotlin.jvm.internal.Ref

/** Passes values on; a throw from [downstream] is recorded in [fromDownstream], then rethrown. */
class CatchingCollector(
    private val downstream: FlowCollector<Any?>,
    private val fromDownstream: Ref.ObjectRef<Throwable?>
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        try {
            downstream.emit(value)
        } catch (e: Throwable) {
            fromDownstream.element = e
            throw e
        }
    }
}

/** Keeps the first value in [result], then aborts the flow. */
class FirstValueCollector(private val result: Ref.ObjectRef<Any?>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        result.element = value
        // The throw unwinds the upstream's collect right after the first value.
        throw AbortFlowException(this)
    }
}
