/*
 * Holds a sentinel object that is compared by identity, so no real slot value can equal it.
 */
package coroutineinternals

object Markers {
    /** Held by a continuation's reusable state while its cancellable slot is claimed. */
    @JvmField
    val CLAIMED = Any()
}
