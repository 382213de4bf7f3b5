/*
 * Merges contexts so that b's elements replace a's under the same key, and supplies a fold
 * function that detects thread-context elements.
 */
package coroutines

import coroutineinternals.ThreadContextElement
import kotlin.coroutines.CoroutineContext

object ContextUtils {
    @JvmStatic
    fun combine(a: CoroutineContext, b: CoroutineContext, isNewCoroutine: Boolean): CoroutineContext = a + b
}

/** Folds a context to true once it holds a thread-context element. */
class ContextFilter : (Boolean, CoroutineContext.Element) -> Boolean {
    /**
     * Used as context.fold(false, INSTANCE); once the result is true, every later element keeps it
     * true.
     */
    override fun invoke(found: Boolean, element: CoroutineContext.Element): Boolean = found || element is ThreadContextElement

    companion object {
        @JvmField
        val INSTANCE = ContextFilter()
    }
}
