/*
 * Provides the exception that ends a collection early and a sentinel for an absent value.
 */
package flowinternals

import java.util.concurrent.CancellationException

/** Ends a collection early; [owner] is the collector that asked for it. */
class AbortFlowException(@JvmField val owner: Any) : CancellationException("Flow was aborted, no more elements needed")

object FlowMarkers {
    /** Stands for "no value yet", so that a null value can be told apart. */
    @JvmField
    val NULL = Any()
}
