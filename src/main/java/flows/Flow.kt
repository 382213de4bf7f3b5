/*
 * A flow pushes each of its values into the collector's suspending emit.
 */
package flows

interface Flow<T> {
    suspend fun collect(collector: FlowCollector<T>)
}

fun interface FlowCollector<T> {
    suspend fun emit(value: T)
}
