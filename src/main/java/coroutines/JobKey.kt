/*
 * The single key under which a JobSupport is stored in a context.
 */
package coroutines

import kotlin.coroutines.CoroutineContext

class JobKey private constructor() : CoroutineContext.Key<JobSupport> {
    companion object {
        @JvmField
        val INSTANCE = JobKey()
    }
}
