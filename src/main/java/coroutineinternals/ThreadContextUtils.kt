/*
 * Saves and restores the per-thread state of a context's ThreadContextElements around running
 * coroutine code. update returns the states it replaced, and restore hands them back.
 */
package coroutineinternals

import kotlin.coroutines.CoroutineContext

/** A context element that keeps state of its own on the thread that runs its coroutine. */
interface ThreadContextElement : CoroutineContext.Element {
    /** Installs this element's state on the current thread and returns the state it replaced. */
    fun updateThreadContext(context: CoroutineContext): Any?

    fun restoreThreadContext(context: CoroutineContext, oldState: Any?)
}

object ThreadContextUtils {
    /** Installs the context's thread-context elements on the current thread; returns their old states. */
    @JvmStatic
    fun update(context: CoroutineContext, countOrElement: Any?): Any? =
        context.fold(ArrayList<Any?>()) { states, element ->
            if (element is ThreadContextElement) states.add(element.updateThreadContext(context))
            states
        }

    @JvmStatic
    fun restore(context: CoroutineContext, oldState: Any?) {
        // This is the list built by update, with one entry per element in fold order. For elements
        // A, a plain B, and C it is [oldA, oldC], so A gets oldA and C gets oldC. Both calls must
        // therefore receive the same context.
        val states = (oldState as List<*>).iterator()
        context.fold(Unit) { _, element ->
            if (element is ThreadContextElement) element.restoreThreadContext(context, states.next())
        }
    }
}
