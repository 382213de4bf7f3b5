/*
 * Gives code running in a coroutine access to its context.
 */
package coroutines

import kotlin.coroutines.CoroutineContext

interface CoroutineScope {
    val coroutineContext: CoroutineContext
}
